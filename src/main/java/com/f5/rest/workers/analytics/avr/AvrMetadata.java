/*
 * Caches the analytics engine's module, entity and measure metadata in one lazily created
 * singleton and translates between internal names and tmsh display names. The first getInstance
 * call connects a Thrift client, loads all three levels into nested maps keyed by module, then
 * entity, then measure, and disconnects; later calls reuse those maps. Every lookup first resolves
 * the caller's analytics module to its internal module key by matching display names, then
 * searches or indexes the nested maps under that key.
 */
package com.f5.rest.workers.analytics.avr;

import com.f5.avr.reporter.metadata.EntityMetadata;
import com.f5.avr.reporter.metadata.MeasureMetadata;
import com.f5.avr.reporter.metadata.ModuleMetadata;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;

public class AvrMetadata {
	
	/**
	 * Assigned only after the constructor returns, so a TException during loading leaves it null
	 * and the next getInstance call tries the whole load again.
	 */
	private static AvrMetadata instance = null;

	/**
	 * Internal module name to module metadata; its keys drive both the loading loop and the
	 * display-name search.
	 */
	private Map<String, ModuleMetadata> moduleToMetaMap;
	/**
	 * Module, then entity name, to entity metadata.
	 */
	private Map<String, Map<String, EntityMetadata>> entityToMetaMap;
	/**
	 * Module, then entity, then measure name; measures are always found under one specific entity.
	 */
	private Map<String, Map<String, Map<String, MeasureMetadata>>> measureToMetaMap;

    public static synchronized AvrMetadata getInstance() throws TException {
        if (instance == null) {
        	instance = new AvrMetadata();
        }
        return instance;
    }
    
    private AvrMetadata() throws TException {
    	init();    	    	
    }
    
    /**
     * Linear, case-sensitive scan over every module's tmsh display name; the first match wins, so
     * with duplicate display names the result follows the map's iteration order.
     */
    public String getModuleFromanAnalyticsModule(String analyticsModule) throws TException, IllegalArgumentException{
    	for(String module : getModuleToMetaMap().keySet()){
    		if(moduleToMetaMap.get(module).getTmsh_display_name().equals(analyticsModule)){
    			return module;
    		}
    	}
    	throw new IllegalArgumentException("Invalid report module " + analyticsModule);
    }
    
    
    /**
     * Reverse lookup that scans the module's entities and skips any whose tmsh name is null; it
     * throws IllegalArgumentException when nothing matches.
     */
    public String entityFromDisplayName(String analyticsModule, String entityDisplayName) throws TException{
    	String module = getModuleFromanAnalyticsModule(analyticsModule);
    	for(String entity : entityToMetaMap.get(module).keySet()){
    		String displayName = entityToMetaMap.get(module).get(entity).getTmsh_name();
    		if(displayName != null && displayName.equals(entityDisplayName)){
    			return entity;
    		}
    	}
    	throw new IllegalArgumentException("Invalid entity name " + entityDisplayName);
    }
    
    
    /**
     * Forward lookup by internal entity key, returning its tmsh name, which may be null.
     */
    public String entityToDisplayName(String analyticsModule,String entityName) throws IllegalArgumentException, TException{
    	String module = getModuleFromanAnalyticsModule(analyticsModule);
    	return instance.getEntityToMetaMap().get(module).get(entityName).getTmsh_name();
    }
    
    
    /**
     * realEntityName must be the internal entity key, such as the value entityFromDisplayName
     * returns, not a display name.
     */
    public String measureFromDisplayName(String analyticsModule,String measureDisplayName,String realEntityName) throws TException{
    	String module = getModuleFromanAnalyticsModule(analyticsModule);
    	for(String measure : measureToMetaMap.get(module).get(realEntityName).keySet()){
    		String displayName = measureToMetaMap.get(module).get(realEntityName).get(measure).getTmsh_name();
    		if(displayName != null && displayName.equals(measureDisplayName)){
    			return measure;
    		}
    	}
    	throw new IllegalArgumentException("Invalid metric name " + measureDisplayName);
    }
    
    
    /**
     * Forward lookup of a measure's tmsh name under the given module and internal entity key.
     */
    public String measureToDisplayName(String analyticsModule, String measureName, String realEntityName) throws IllegalArgumentException, TException{
    	String module = getModuleFromanAnalyticsModule(analyticsModule);
    	return instance.getMeasureToMetaMap().get(module).get(realEntityName).get(measureName).getTmsh_name();
    }

	/**
	 * Makes one getEntities call per module and one getMeasures call per module and entity pair,
	 * all on a single connection that is opened first.
	 */
	private void init() throws TException{
    	AvrThriftClient client = AvrThriftClientImpl.createInstance();
    	client.connect();
    	//Load module, entity and measure metadata from the engine.
    	moduleToMetaMap = client.getModules();
    	entityToMetaMap = new HashMap<String, Map<String, EntityMetadata>>();
    	measureToMetaMap = new HashMap<String, Map<String,Map<String,MeasureMetadata>>>();    	
		for(String module : getModuleToMetaMap().keySet()){
			Map<String, EntityMetadata> entityMeta = client.getEntities(module);
			entityToMetaMap.put(module, entityMeta);
			for(String entity : entityMeta.keySet()){
				
				// The module's entity-to-measures map is created on its first entity, so a module
				// with no entities gets no entry in measureToMetaMap at all.
				Map<String, Map<String, MeasureMetadata>> existingMeasuresPerEntity = measureToMetaMap.get(module);
				Map<String, MeasureMetadata> addedMeasures = client.getMeasures(module, entity);
								
				if (existingMeasuresPerEntity == null){
					//measureToMetaData doesn't have a map corresponding to module, create a map with given module
					// and entity, and associated measure MeasureMetadata map.
					Map<String, Map<String,MeasureMetadata>> entityToMeasures = new HashMap<String, Map<String,MeasureMetadata>>();
					entityToMeasures.put(entity, addedMeasures);
					measureToMetaMap.put(module, entityToMeasures);
					continue;
				}
				existingMeasuresPerEntity.put(entity, addedMeasures);
			}
		}
		client.disconnect();
    }

	public Map<String, ModuleMetadata> getModuleToMetaMap() {
		return moduleToMetaMap;
	}

	public Map<String, Map<String, EntityMetadata>> getEntityToMetaMap() {
		return entityToMetaMap;
	}

	public Map<String, Map<String, Map<String, MeasureMetadata>>> getMeasureToMetaMap() {
		return measureToMetaMap;
	}    
}
