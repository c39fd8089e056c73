/*
 * Runs the translation map upgrade as a synchronized executor job. The constructor sets the
 * inherited resolver factory and job type and limits the job to one instance.
 */
package com.adobe.fmdita.xmltranslation.ots;

import com.adobe.dxml.common.executor.ExecutorJobType;
import com.adobe.dxml.common.executor.RunnableSynchronizedOTS;
import com.adobe.fmdita.translationservices.TranslationMapUpgradeScript;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolverFactory;

public class TranslationMapUpgradeOTS extends RunnableSynchronizedOTS {

    private TranslationMapUpgradeScript translationMapUpgradeScript;

    private static final Object MUTEX = new Object();

    public TranslationMapUpgradeOTS(TranslationMapUpgradeScript translationMapUpgradeScript, ResourceResolverFactory resourceResolverFactory) {
        this.translationMapUpgradeScript = translationMapUpgradeScript;
        this.resourceResolverFactory = resourceResolverFactory;
        this.executorJobType = ExecutorJobType.TRANSLATION_MAP_UPGRADE;
        this.maxAllowedInstances = 1;
    }

    @Override
    protected boolean processScript(Session session) {
        // The static MUTEX serializes upgrades across every instance in this JVM, in addition to
        // maxAllowedInstances; the boolean from upgradeTranslationMap is passed back unchanged.
        synchronized (MUTEX) {
            return translationMapUpgradeScript.upgradeTranslationMap(session);
        }
    }
}
