/*
 * Contract for turning a repository path into a report object of type T.
 */
package com.adobe.fmdita.reports.adapters;

import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Session;

public interface NodeAdapter<T> {
    T adapt(String path, Session session) throws ApplicationException;
}
