// Stand-in for a host API (licence API: gives all product infos), written from this project's callers.
package com.adobe.granite.license;

public interface ProductInfoService {

    ProductInfo[] getInfos();
}
