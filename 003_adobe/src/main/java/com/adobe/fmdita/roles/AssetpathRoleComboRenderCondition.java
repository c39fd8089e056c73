/*
 * A render condition that passes only when the user holds one of the listed roles on the asset and
 * the asset's location fits the template-folder flags. check works out the location rules first,
 * then returns that result at the first listed role reported as TRUE.
 */
package com.adobe.fmdita.roles;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.granite.ui.components.rendercondition.RenderCondition;

import java.util.Map;

import javax.servlet.ServletException;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetpathRoleComboRenderCondition implements RenderCondition {

	protected static final Logger LOG = LoggerFactory.getLogger(AssetpathRoleComboRenderCondition.class);

	String authorizableID;
	String[] roles;
	String asset;
	Boolean showInTopicTemplateFolder;
	Boolean showInMapTemplateFolder;
	Boolean hideInPDFTemplateFolder;
	Boolean show;
	ResourceResolverFactory resolverFactory;

	public AssetpathRoleComboRenderCondition(String authorizableID, String[] roles, String asset,
			ResourceResolverFactory resolverFactory, Boolean showInTopicTemplateFolder,
			Boolean showInMapTemplateFolder, Boolean show, Boolean hideInPDFTemplateFolder) {
		this.authorizableID = authorizableID;
		this.roles = roles;
		this.asset = asset;
		this.resolverFactory = resolverFactory;
		this.show = show;
		this.showInMapTemplateFolder = showInMapTemplateFolder;
		this.showInTopicTemplateFolder = showInTopicTemplateFolder;
		this.hideInPDFTemplateFolder = hideInPDFTemplateFolder;
	}

	@Override
	public boolean check() throws ServletException {
		final String userName = "fmdita-serviceuser";
		try (ClosableResolver resolver = new ClosableResolver(resolverFactory, userName);) {
			ResourceResolver adminResolver = resolver.getResolver();
			final Map<String, Boolean> effectiveRoles = RolesAPI.getEffectiveRoles(asset, authorizableID,
					adminResolver);
			// Each show flag must equal whether the asset lies in that folder: true shows the
			// element only inside the folder, false only outside it. For example, with both show
			// flags false, an asset under the map location gives false == true, so the element is
			// not shown.
			this.show = (showInMapTemplateFolder == asset.startsWith(TemplatesConfig.getMapLocation()));
			this.show = this.show
					&& (showInTopicTemplateFolder == asset.startsWith(TemplatesConfig.getTopicLocation()));
			// When hideInPDFTemplateFolder is true, the element is hidden anywhere under the PDF
			// location. Like the other flags it is unboxed, so a null value throws and check falls
			// back to false.
			this.show = this.show && !(hideInPDFTemplateFolder && asset.startsWith(TemplatesConfig.getPDFLocation()));
			for (String role : roles)
				if (effectiveRoles.containsKey(role) && Boolean.TRUE.equals(effectiveRoles.get(role)))
					return this.show;
		} catch (Exception e) {
			LOG.debug(e.getMessage(), e);
		}
		return false;
	}

}
