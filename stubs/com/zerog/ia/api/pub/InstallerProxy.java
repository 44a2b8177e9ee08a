// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), not part of the product.
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {
   private final Map<String, Object> m_Variables = new HashMap<String, Object>();

   public Object getVariable(String name) {
      return m_Variables.get(name);
   }

   public void setVariable(String name, Object value) {
      m_Variables.put(name, value);
   }

   public String substitute(String text) {
      Matcher matcher = Pattern.compile("\\$[^$]+\\$").matcher(text);
      StringBuffer result = new StringBuffer();
      while (matcher.find()) {
         Object value = m_Variables.get(matcher.group());
         matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value.toString() : matcher.group()));
      }
      matcher.appendTail(result);
      return result.toString();
   }
}
