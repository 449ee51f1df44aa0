/*
 * Process-wide registry of UserDeviceBehavior entries, each keyed by application id and device
 * fingerprint joined with "_". For example, "app1" and "fp9" give the key "app1_fp9". Because the
 * map is a ConcurrentHashMap, pull workers can read entries while others are added or removed.
 */
package com.calleren.mobile.emulator.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDeviceBehaviorContainer {

    private static final UserDeviceBehaviorContainer instance = new UserDeviceBehaviorContainer();

    Map<String, UserDeviceBehavior> userDeviceBehaviorsMap = new ConcurrentHashMap<String, UserDeviceBehavior>();

    private UserDeviceBehaviorContainer(){

    }

    public static UserDeviceBehaviorContainer getInstance(){
        return instance;
    }


    public void addUserDeviceBehavior(String applicationID, String deviceFP, UserDeviceBehavior userDeviceBehaviour) {
        // An existing entry with the same key is replaced.
        userDeviceBehaviorsMap.put(applicationID + "_" + deviceFP, userDeviceBehaviour);
    }

    public UserDeviceBehavior getUserDeviceBehaviour(String applicationID, String deviceFP) {
        // Returns null when no behavior is registered for the pair.
        return userDeviceBehaviorsMap.get(applicationID + "_" + deviceFP);
    }

    public UserDeviceBehavior removeUserDeviceBehaviour(String applicationID, String deviceFP) {
        // Returns the removed behavior, or null if none was stored.
        return userDeviceBehaviorsMap.remove(applicationID + "_" + deviceFP);
    }

    public void updateUserDeviceBehaviorRandom(String applicationID, String deviceFP, String random) {
        UserDeviceBehavior userDeviceBehavior = getUserDeviceBehaviour(applicationID, deviceFP);
        // random must be decimal text that fits in a long, since Long.parseLong throws otherwise.
        userDeviceBehavior.setRandom(Long.parseLong(random));
        // The same object is put back under the same key, so the map entry keeps pointing to the
        // updated behavior.
        userDeviceBehaviorsMap.put(applicationID + "_" + deviceFP, userDeviceBehavior);
    }

}
