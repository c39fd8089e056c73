/*
 * Replaces ${...} tokens in a string, one match at a time. Each token goes first to a resolver
 * registered under that exact token. Failing that, it goes to a same-named property on the
 * metadata node under the context's sourcepath. Otherwise it is removed or left in place, as
 * removeUnresolved says. After each step the builder's text becomes the new input and is searched
 * again, since replacements shift offsets. Resolvers must be registered before resolve is called,
 * and registrations live in a plain HashMap.
 */
package com.adobe.fmdita.patternresolver;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;

public final class ResolverRegistry
{
	/**
	 * Keys are whole tokens with braces included, e.g. "${map_title}".
	 */
	protected Map<String, PatternResolver> resolverRegistry;
	protected boolean removeUnresolved;
	protected static final ResolverRegistry INSTANCE = new ResolverRegistry();

	public static ResolverRegistry defaultInstance()
	{
		return INSTANCE;
	}

	public ResolverRegistry()
	{
		resolverRegistry = new HashMap<String, PatternResolver>();
		removeUnresolved = true;
	}

	public void setRemoveUnresolved(boolean removeUnresolved)
	{
		this.removeUnresolved = removeUnresolved;
	}

	public void register(String pattern, PatternResolver resolver)
	{
		resolverRegistry.put(pattern, resolver);
	}

	public String resolve(final String input, final Map<String, String> context, final Session session)
	{
		String output = input;
		StringBuilder strbuilder = new StringBuilder(output);

		// Token names allow letters, digits, _, :, / and -, so "${dc:title}" matches but "${map
		// title}" does not.
		String regexPattern = Pattern.quote("${") + "[a-zA-Z0-9_:/-]+" + Pattern.quote("}");

		Pattern compiled = Pattern.compile(regexPattern);

		Matcher matcher = compiled.matcher(output);
		int start, end;
		// Patterns left in place are skipped by later searches
		int searchFrom = 0;
		while(matcher.find(searchFrom))
		{
			start = matcher.start();
			end = matcher.end();
			String pattern = output.substring(start, end);
			PatternResolver resolver = null;
			String sourcePath = context.get("sourcepath");
			Node metadataNode = null;
			boolean isPropertyName = false;

			try
			{
				metadataNode = (session != null) ? session.getNode(sourcePath + "/jcr:content/metadata") : null;
				// Strips "${" and "}", so "${dc:title}" gives property dc:title. A null session or
				// any lookup error leaves this false.
				isPropertyName = ((metadataNode != null) && metadataNode.hasProperty(pattern.substring(2, pattern.length() - 1)));
			}
			catch (Exception ex)
			{
				// don't care
			}

			resolver = resolverRegistry.get(pattern);
			if(resolver != null)
				strbuilder.replace(start, end, resolver.resolve(context, pattern));
			else if (isPropertyName)
			{
				String propertyName = pattern.substring(2, pattern.length() - 1);
				String propertyValue = "";
				try
				{
					propertyValue = metadataNode.getProperty(propertyName).getValue().toString();
				}
				catch (Exception ex)
				{
					// don't care
				}
				// Runs of slashes, newlines or backslashes collapse to one underscore, so "a//b\c"
				// becomes "a_b_c".
				propertyValue = propertyValue.replaceAll("[/\n\\\\]+", "_");
				strbuilder.replace(start, end, propertyValue);
			}
			else
			{
				if(removeUnresolved)
					strbuilder.replace(start, end, "");
				else
					searchFrom = end;
			}
			// Stop once the last match reached the end of the input
			if(end >= output.length())
				break;
			output = strbuilder.toString();
			matcher = compiled.matcher(output);
		}

		return strbuilder.toString();
	}
}
