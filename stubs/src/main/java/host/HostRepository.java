// Part of the host stand-in: the host's content repository, Oak in memory as sling-mock builds it, but with users and
// groups kept where the host keeps them (/home/users, /home/groups), which the code's user queries search.
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.plugins.memory.MemoryNodeStore;
import org.apache.jackrabbit.oak.security.internal.SecurityProviderBuilder;
import org.apache.jackrabbit.oak.spi.lifecycle.RepositoryInitializer;
import org.apache.jackrabbit.oak.spi.security.ConfigurationParameters;
import org.apache.jackrabbit.oak.spi.security.user.UserConfiguration;
import org.apache.jackrabbit.oak.spi.security.user.UserConstants;
import org.apache.sling.jcr.api.SlingRepository;

final class HostRepository {

    private HostRepository() {
    }

    static SlingRepository create() throws Exception {
        ConfigurationParameters users = ConfigurationParameters.of(UserConstants.PARAM_USER_PATH, "/home/users",
                UserConstants.PARAM_GROUP_PATH, "/home/groups");
        // sling-mock's initializer for Sling's namespace and indexes (not public)
        Constructor<?> slingContent = Class.forName("org.apache.sling.testing.mock.sling.oak.ExtraSlingContent")
                .getDeclaredConstructor();
        slingContent.setAccessible(true);
        Repository oak = new Jcr(new Oak(new MemoryNodeStore()))
                .with(SecurityProviderBuilder.newBuilder().with(ConfigurationParameters.of(UserConfiguration.NAME, users)).build())
                .with((RepositoryInitializer) slingContent.newInstance())
                .createRepository();
        return (SlingRepository) Proxy.newProxyInstance(HostRepository.class.getClassLoader(),
                new Class<?>[] {SlingRepository.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefaultWorkspace":
                            return "default";
                        case "loginAdministrative":
                        case "loginService":
                            // every service user works as the administrator, as in sling-mock
                            return oak.login(new SimpleCredentials("admin", "admin".toCharArray()), null);
                        default:
                            try {
                                // Only Repository's own methods can be forwarded to Oak. A
                                // SlingRepository method not named above throws
                                // IllegalArgumentException here, whereas Sling's repository serves
                                // it.
                                return method.invoke(oak, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }
}
