/*
 * Holds a key-value map filled by setValue and reads it two ways: getValues copies only the
 * entries whose keys are in the list given to init, while getConfig reads any key directly and
 * treats a value whose string form is empty as absent.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentBase {

	protected Map<String, Object> cache = new HashMap<String, Object>();

	protected List<String> whiteListKeys = new ArrayList<String>();
	
	public void init(List<String> whiteListKeys){
		this.whiteListKeys = whiteListKeys;
	}
	
	public void setValue(String key, Object value){
		cache.put(key, value);
	}
	
	public Map<String, Object> getValues(){
		Map<String, Object> out = cache.entrySet().stream()
				  .filter(entry -> {
					  // Until init is called the list is empty, so getValues returns an empty map.
					  if (whiteListKeys.indexOf(entry.getKey()) != -1){
						  return true;
					  }else{
						  return false;						  
					  }
				  })
				  .collect(HashMap::new, (m, v) -> m.put(v.getKey(), v.getValue()), HashMap::putAll);
		return out;		
	}	
	
	public Object getConfig(String config){
		Object cfg = cache.get(config);
		if (cfg == null){
			return null;
		}else{
			String temp = cfg.toString();
			if (temp.length() == 0){
				return null;
			}else{
				return cache.get(config);				
			}
		}
	}
}
