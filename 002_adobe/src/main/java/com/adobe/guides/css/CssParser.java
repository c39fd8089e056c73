/*
 * Parses CSS text or streams with ph-css at its latest CSS level and pulls out the relative links
 * they reference. readFromStream and the String form of getLinks turn input into a
 * CascadingStyleSheet, and the sheet form of getLinks walks it with a URL visitor.
 * getLinksFromInlineStyle wraps a bare declaration list in a rule before sending it through the
 * same path. The class keeps no fields, so a registered service and the fallback instance from
 * getInstance behave the same.
 */
package com.adobe.guides.css;

import com.adobe.fmdita.common.UrlUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.helger.commons.io.stream.StreamHelper;
import com.helger.commons.io.streamprovider.ByteArrayInputStreamProvider;
import com.helger.css.ECSSVersion;
import com.helger.css.decl.CSSDeclaration;
import com.helger.css.decl.CSSDeclarationList;
import com.helger.css.decl.CSSExpressionMemberTermURI;
import com.helger.css.decl.CSSImportRule;
import com.helger.css.decl.CascadingStyleSheet;
import com.helger.css.decl.ICSSTopLevelRule;
import com.helger.css.decl.visit.CSSVisitor;
import com.helger.css.decl.visit.DefaultCSSUrlVisitor;
import com.helger.css.reader.CSSReader;
import com.helger.css.reader.CSSReaderDeclarationList;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;

@Component(service = CssParser.class, property = {
		Constants.SERVICE_DESCRIPTION + "=CSS Parser Service",
		Constants.SERVICE_VENDOR + "=Adobe" })
public class CssParser {

		// Parses a declaration list with no selector or braces, such as the value of a style
		// attribute.
		public CSSDeclarationList parseInlineStyle(String stylesheet) {

				return CSSReaderDeclarationList.readFromString(stylesheet, ECSSVersion.LATEST);
		}

		public CascadingStyleSheet readFromStream (InputStream in) {

				// A null stream yields a null sheet, which the sheet form of getLinks turns into
				// an empty list.
				if (in == null) return null;

				// The whole stream is buffered into memory first, and its bytes are always decoded
				// as UTF-8.
				return CSSReader.readFromStream(
						new ByteArrayInputStreamProvider(StreamHelper.getAllBytes(in)),
						StandardCharsets.UTF_8, ECSSVersion.LATEST);
		}

		public List<String> getLinks(CascadingStyleSheet cascadingStyleSheet) {

				// Links are kept in visit order and not de-duplicated, so an image used by two
				// rules appears twice.
				final List<String> list = new ArrayList();

				// A null sheet, such as one that failed to parse, yields an empty list rather than
				// null.
				if (cascadingStyleSheet == null) return list;

				CSSVisitor.visitCSSUrl(cascadingStyleSheet, new DefaultCSSUrlVisitor()
				{
						@Override
						public void onImport (@Nonnull final CSSImportRule aImportRule)
						{
								// Each import location and each url() value is kept only if
								// UrlUtil.isRelative accepts it.
								String link = aImportRule.getLocationString();
								if (UrlUtil.isRelative(link)) {
									list.add(link);
								}
						}

						@Override
						public void onUrlDeclaration (@Nullable final ICSSTopLevelRule aTopLevelRule,
								@Nonnull final CSSDeclaration aDeclaration,
								@Nonnull final CSSExpressionMemberTermURI aURITerm)
						{
								String link = aURITerm.getURIString();
								if (UrlUtil.isRelative(link)) {
									list.add(link);
								}
						}

				});

				return list;
		}

		public List<String> getLinks (String styleContent) {

				CascadingStyleSheet styleSheet = CSSReader.readFromString(styleContent, ECSSVersion.LATEST);

				return getLinks(styleSheet);
		}

		public List<String> getLinksFromInlineStyle(String inlineStyleContent) {
				// Wrapping makes the declarations a valid rule for the full sheet reader:
				// "background:url(a.png)" becomes "body { background:url(a.png)}", which gives
				// a.png if it counts as relative.
				inlineStyleContent = "body { " + inlineStyleContent + "}";

				return getLinks(inlineStyleContent);
		}

		public static CssParser getInstance() {
				// If the lookup yields no service, a plain instance is created, which works the
				// same because the class holds no state.
				CssParser cssParserUtil = OSGIServiceUtil.getService(CssParser.class, CssParser.class);
				if (cssParserUtil == null) {
						cssParserUtil = new CssParser();
				}
				return cssParserUtil;
		}

}
