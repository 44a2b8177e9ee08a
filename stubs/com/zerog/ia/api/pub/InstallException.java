// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), not part of the product.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
