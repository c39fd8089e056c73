/*
 * Stateless OSGi service with list helpers for report paths: it filters topic paths by extension,
 * collects the paths of broken links, and joins paths with a pipe separator.
 */
package com.adobe.fmdita.reports.utilities;

import com.adobe.fmdita.reports.pojo.ReportLink;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(FilePathUtils.class)
@Properties({
        @Property(name = "service.description", value = "File Path utility service"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class FilePathUtils  {
	
	/**
	 * Fetches valid Dita Topic paths.
	 * @param topicList
	 * @return List<String>
	 */
    public List<String> getValidDitaTopics(List<String> topicList) {

    	final List<String> filteredDitaList = new ArrayList<String>();

        for (String ditaTopic : topicList) {
            // Null and empty entries are skipped. The extension test is exact and case-sensitive,
            // so "a.xml" is kept while "a.DITA" and "a.ditamap" are dropped.
            if (!StringUtils.isEmpty(ditaTopic)) {
                if(ditaTopic.endsWith(".dita") || ditaTopic.endsWith(".xml")) {
                    filteredDitaList.add(ditaTopic);
                }
            }
        }
        return filteredDitaList;
    }

	/**
	 * Returns missing Links paths.
	 * @param linkList
	 * @return List<String>
	 */
    public List<String> getMissingLinks(List<ReportLink> linkList) {

        final List<String> missingLinkList = new ArrayList<String>();


        ListIterator<ReportLink> linkListIterator = linkList.listIterator();

        while (linkListIterator.hasNext()) {
            ReportLink reportLink = linkListIterator.next();
            // A link counts as missing when linkStatus is false. Its path is kept in order, and
            // duplicates are kept too.
            if (reportLink.linkStatus == false) {
                missingLinkList.add(reportLink.path);
            }
        }

        // Null, not an empty list, is returned when no link is missing, so callers get null for a
        // topic with no broken links and must handle it.
        if (missingLinkList.isEmpty() == true) {
            return null;
        } else {
            return missingLinkList;
        }
    }
	/**
	 * Concatenates all path using "|" separator.
	 * @param pathList
	 * @return String
	 */
    public String concatPaths(List<String> pathList) {
        StringBuilder stringBuilder = new StringBuilder();
        ListIterator<String> pathListIterator = pathList.listIterator();
        while (pathListIterator.hasNext()) {
            String str = pathListIterator.next();
            stringBuilder.append(str);
            // The separator is added only when another element follows, so ["a","b","c"] gives
            // "a|b|c", a single element is returned unchanged, and an empty list gives "".
            if (pathListIterator.hasNext()) {
                stringBuilder.append('|');
            }
        }

        return stringBuilder.toString();
    }



}
