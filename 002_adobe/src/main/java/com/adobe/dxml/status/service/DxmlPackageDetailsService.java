/*
 * Gathers the values behind the system-status endpoint. They come from a properties file in the
 * repository, from OSGi bundles whose symbolic names contain one of two prefixes, from
 * ProductInfoService, from the publish workflow configuration and from environment variables. The
 * bundle methods need activate to have stored the BundleContext first.
 * getCloudEnvironmentVariables reads each variable through getSystemEnvironment and derives
 * program and environment ids with getProgramAndEnvironment. On cloud, getUserHash depends on
 * those cloud build details already being set on the DTO it receives.
 */
package com.adobe.dxml.status.service;

import com.adobe.dxml.status.DXMLCloudBuildConstants;
import com.adobe.dxml.status.dto.CloudBuildDetailsDto;
import com.adobe.dxml.status.dto.DxmlStatusDto;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.crypto.CryptoSupport;
import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = DxmlPackageDetailsService.class)
@Properties({ @Property(name = "service.description", value = "Dxml Package Details Service"),
		@Property(name = "service.vendor", value = "Example Vendor") })
public class DxmlPackageDetailsService {

	// Set only in activate; the bundle methods dereference it.
	private BundleContext bundleContext;
	private static final Logger log = LoggerFactory.getLogger(DxmlPackageDetailsService.class);
	// The references are set and cleared through the bind and unbind methods at the end of the
	// class.
	@Reference
	private CryptoSupport cryptoSupport;
	@Reference
	private ProductInfoService productInfoService;

	@Activate
	public void activate(ComponentContext componentContext) {
		this.bundleContext = componentContext.getBundleContext();
	}

	public java.util.Properties getDxmlPackageProperties(Session session) throws RepositoryException, IOException {
		java.util.Properties properties = new java.util.Properties();
		// If the node is missing, the caller gets an empty Properties object and so adds no build
		// keys.
		if (session.nodeExists("/apps/fmdita/status/status.properties")) {
			Node statusNode = session.getNode("/apps/fmdita/status/status.properties");
			// Reads the file body from its jcr:content child's binary jcr:data property.
			InputStream is = statusNode.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream();
			properties.load(is);
		}
		return properties;
	}

	public List<String> getDxmlActiveBundles() {
		List<String> activeBundles = new ArrayList<String>();
		for (Bundle bundle : bundleContext.getBundles()) {
			// The test uses contains, not startsWith, so a prefix found anywhere in the symbolic
			// name counts.
			if (bundle.getSymbolicName().contains("com.adobe.fmdita")
					|| bundle.getSymbolicName().contains("com.adobe.guides")) {
				// Only the ACTIVE state counts; getDxmlInactiveBundles applies the opposite test,
				// so together the two lists split the matching bundles.
				if (bundle.getState() == Bundle.ACTIVE) {
					activeBundles.add(bundle.getSymbolicName());
				}
			}
		}
		return activeBundles;
	}

	public List<String> getDxmlInactiveBundles() {
		List<String> inactiveBundles = new ArrayList<String>();
		for (Bundle bundle : bundleContext.getBundles()) {
			if (bundle.getSymbolicName().contains("com.adobe.fmdita")
					|| bundle.getSymbolicName().contains("com.adobe.guides")) {
				if (bundle.getState() != Bundle.ACTIVE) {
					inactiveBundles.add(bundle.getSymbolicName());
				}
			}
		}
		return inactiveBundles;
	}

	public String getCurrentAEMVersion() {
		// Returns on the first product whose version is non-null, and later products are ignored.
		// For example, 6.5.0 with an empty qualifier gives "6.5.0", and with qualifier "abc" it
		// gives "6.5.0.abc". The result is null when there are no infos or no versions.
		ProductInfo[] infos = productInfoService.getInfos();
		if (infos != null) {
			for (ProductInfo productInfo : infos) {
				Version version = productInfo.getVersion();
				if (version != null) {
					if (version.getQualifier() == null || version.getQualifier().length() == 0) {
						return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
					}

					return version.getMajor() + "." + version.getMinor() + "." + version.getMicro() + "."
							+ version.getQualifier();
				}
			}
		}
		return null;
	}

	// Builds an HMAC-SHA256 through CryptoSupport, over the user id plus the service name on cloud
	// or plus the request URI elsewhere. The 32 bytes are hex-encoded into 64 lowercase
	// characters.
	public String getUserHash(String userid, DxmlStatusDto dxmlStatusDto, String requestUri) {
		try {
			if (Environment.isCLOUD()) {
				byte[] userHashBytes = cryptoSupport.hmac_sha256(
						(userid + dxmlStatusDto.getCloudBuildDetails().getAemService()).getBytes(StandardCharsets.UTF_8));
				String userHash = new String(Hex.encodeHex(userHashBytes));
				return userHash;
			} else {
				byte[] userHashBytes = cryptoSupport
						.hmac_sha256((userid + requestUri).getBytes(StandardCharsets.UTF_8));
				String userHash = new String(Hex.encodeHex(userHashBytes));
				return userHash;
			}
		} catch (Exception ce) {
			log.debug("Could not create hash for user ", ce);
		}
		return null;
	}

	public boolean getIsPublicMicroserviceEnabled() {
		// The configuration service is looked up on each call rather than injected.
		PublishWorkflowConfiguration publishWorkflowConfiguration = OSGIServiceUtil
				.getService(DxmlPackageDetailsService.class, PublishWorkflowConfiguration.class);
		// Either flag alone turns on the microservice status.
		if (publishWorkflowConfiguration.usePublishMicroService() || publishWorkflowConfiguration.usePublishMicroServiceForNativePdf()) {
			
			return true;
		}
		return false;
	}

	public DxmlStatusDto getCloudEnvironmentVariables(DxmlStatusDto dxmlStatusDto) {
		if (Environment.isCLOUD()) {
			// A new details object is built on each call, so no values carry over between
			// requests.
			CloudBuildDetailsDto cloudBuildDetails = new CloudBuildDetailsDto();
			cloudBuildDetails.setProductinfoVersion(getSystemEnvironment(DXMLCloudBuildConstants.PRODUCTINFO_VERSION, ""))
					.setAemEnvType(getSystemEnvironment(DXMLCloudBuildConstants.AEM_ENV_TYPE, ""))
					.setAemCmType(getSystemEnvironment(DXMLCloudBuildConstants.AEM_CM_TYPE, ""))
					.setAemImsOrg(getSystemEnvironment(DXMLCloudBuildConstants.AEM_IMS_ORG, ""))
					.setAemInstanceId(getSystemEnvironment(DXMLCloudBuildConstants.AEM_INSTANCE_ID, ""))
					.setAemAddons(getSystemEnvironment(DXMLCloudBuildConstants.AEM_ADDONS, ""))
					.setAemProgram(getSystemEnvironment(DXMLCloudBuildConstants.AEM_PROGRAM, ""))
					.setAemReleaseId(getSystemEnvironment(DXMLCloudBuildConstants.AEM_RELEASE_ID, ""))
					.setAemEnvName(getSystemEnvironment(DXMLCloudBuildConstants.AEM_ENV_NAME, ""))
					.setAemService(getSystemEnvironment(DXMLCloudBuildConstants.AEM_SERVICE, ""));
			// An empty or short service name yields an empty program id and environment id.
			Pair<String, String> programEnvironmentDetails = getProgramAndEnvironment(cloudBuildDetails.getAemService());
			cloudBuildDetails.setEnvironmentId(programEnvironmentDetails.getValue())
					.setProgramId(programEnvironmentDetails.getKey());
			dxmlStatusDto.setCloudBuildDetails(cloudBuildDetails);
		} else {
			dxmlStatusDto.setCloudBuildDetails(null);
		}
		return dxmlStatusDto;
	}
	
	// Splits a service name of the form <prefix>-p<program>-e<environment> into program and environment ids
	public Pair<String, String> getProgramAndEnvironment(String aemservice) {
	    // Tokens after the third are ignored; "cm-p123-e456-x" gives ("123", "456"), while
	    // "cm-p123" falls through to ("", "").
	    if (StringUtils.isNotEmpty(aemservice)) {
	        String[] tokens = aemservice.split("-");
	        if (tokens != null && tokens.length >= 3) {
	        String program = tokens[1];
	        // Only a single leading "p" is removed, and a token without it is kept unchanged.
	        program = StringUtils.isNotEmpty(program) && program.startsWith("p") ? program.substring(1) : program;
	        String enviroment = tokens[2];
	        enviroment = StringUtils.isNotEmpty(enviroment) && enviroment.startsWith("e") ? enviroment.substring(1)
	                : enviroment;
	                return new ImmutablePair<>(program, enviroment);
	        }
	    }
	    return new ImmutablePair<>("", "");
	}
	
	// An unset or empty variable gives defaultValue.
	public String getSystemEnvironment(String key, String defaultValue) {
		try {
			return (StringUtils.isEmpty(System.getenv(key))) ? defaultValue : System.getenv(key);
		} catch (Exception e) {
			log.info("Failed to get environment variable {} ", key);
		}
		return "";
	}

	protected void bindCryptoSupport(final CryptoSupport paramCryptoSupport) {
		this.cryptoSupport = paramCryptoSupport;
	}

	// The field is cleared only if the instance being unbound is the one held, so a replacement
	// bound earlier is kept.
	protected void unbindCryptoSupport(final CryptoSupport paramCryptoSupport) {
		if (this.cryptoSupport == paramCryptoSupport) {
			this.cryptoSupport = null;
		}
	}

	protected void bindProductInfoService(final ProductInfoService productInfoService) {
		this.productInfoService = productInfoService;
	}

	// Same rule as unbindCryptoSupport: the field is cleared only when the unbound instance is the
	// one held.
	protected void unbindProductInfoService(final ProductInfoService productInfoService) {
		if (this.productInfoService == productInfoService) {
			this.productInfoService = null;
		}
	}

}
