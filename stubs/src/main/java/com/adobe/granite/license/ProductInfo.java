// Stand-in for a host API (licence API: product name and version), written from this project's callers.
package com.adobe.granite.license;

public class ProductInfo {
}
