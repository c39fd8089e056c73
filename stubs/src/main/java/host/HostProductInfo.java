// The host stand-in's product info: the host's version and nothing else; it holds no licence of any kind.
package host;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;
import com.adobe.granite.license.ProductInfoService;
import org.osgi.framework.Version;

final class HostProductInfo implements ProductInfoProvider, ProductInfoService {

    /** The version the host stand-in answers with. */
    static final Version VERSION = new Version(6, 5, 0);

    private final ProductInfo info = new ProductInfo(VERSION);

    @Override
    public ProductInfo getProductInfo() {
        return info;
    }

    @Override
    public ProductInfo[] getInfos() {
        return new ProductInfo[] {info};
    }
}
