package com.adobe.fmdita.service;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Marks that the instance's topology is known; the post-processing observers wait for it
 * before they start.
 */
@Component(immediate = true)
@Service(TopologyUpdateProvider.class)
public class TopologyUpdateProvider {
}
