/*
 * Keeps named Timer objects and merges other Stats into them. join without a group folds the
 * other's timers into this map; join with a group name merges into a separate map under groups,
 * created on first use.
 */
package com.calleren.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class Stats {
	HashMap<String, Timer> timers =  new HashMap<String, Timer>();
	HashMap<String, HashMap<String, Timer>> groups =  new HashMap<String, HashMap<String, Timer>>();
	public Stats init(String... timers) {
		for (String timer: timers) {
			add(timer);
		}		
		return this;
	}
	public Timer add(String name) {
		Timer timer = new Timer();
		// A timer already registered under the same name is replaced.
		this.timers.put(name, timer);
		return timer;
	}
	public Timer get(String name) {
		return this.timers.get(name);
	}
	@Override
	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Only ungrouped timers are serialized, so merged groups never appear in this output.
		return gson.toJson(timers);
	}
	public synchronized Stats join(Stats other) {
		return join(other, null);
	}
	public synchronized Stats join(Stats other, String groupName) {
		HashMap<String, Timer> map;
		
		if (groupName != null) {
			map = groups.get(groupName);
			if (map == null) {
				map =  new HashMap<String, Timer>();
				groups.put(groupName, map);
			}
		} else {
			map =  this.timers;
		}
		Timer existing;
		for (Map.Entry<String, Timer> entry : other.timers.entrySet()) {
			existing = map.get(entry.getKey());
			  if (existing != null) {
				  // Matching names have their counts and times summed.
				  existing.join(entry.getValue());
			  } else {
				  // The other's Timer instance itself is stored, so later changes to it show in
				  // both Stats.
				  map.put(entry.getKey(), entry.getValue());
			  }
		}
		return this;
	}
	
}
