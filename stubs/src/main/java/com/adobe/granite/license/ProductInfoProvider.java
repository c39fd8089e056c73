// Stand-in for a host API (licence API: gives the product info), written from this project's callers.
package com.adobe.granite.license;

public interface ProductInfoProvider {

    ProductInfo getProductInfo();
}
