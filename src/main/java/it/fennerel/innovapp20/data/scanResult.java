/*
 * Collects devices in a copy-on-write list; get hands out that live list, so readers iterate a
 * snapshot while add runs.
 */
package it.fennerel.innovapp20.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class scanResult {

    public scanResult(){

    }

    private CopyOnWriteArrayList<Device> lastDevices = new CopyOnWriteArrayList<>();

    public synchronized void add(Device device){
        lastDevices.add(device);
    }

    public List<Device> get(){
        return lastDevices;
    }
}
