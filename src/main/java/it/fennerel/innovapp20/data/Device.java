/*
 * Plain holder for one device's identity, serial, network address, type and cloud flag; every
 * field starts as empty or false, so getters return null only if a setter was given null.
 */
package it.fennerel.innovapp20.data;

public class Device {

    private String  uid="";
    private String  name="";
    private String  serial="";
    private String  ipAddress = "";
    private String  type="";
    private boolean cloudConnected=false;

    static public final String DEVICE_TYPE_001 = "001";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getSerialNumber() {
        return serial;
    }

    public void setSerialNumber(String serial) {
        this.serial = serial;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setIPAddress(String ip) {
        this.ipAddress=ip;
    }

    public String getType(){
        return type;
    }

    public boolean getCloudConnected() {
        return cloudConnected;
    }

    public void setCloudConnected(boolean cloudConnected) {
        this.cloudConnected=cloudConnected;
    }

    public void setType(String type){
        // Only the exact string "001" is stored, as "20"; any other input, null included, leaves
        // the type empty, so getType never echoes what was passed in.
        this.type = DEVICE_TYPE_001.equals(type) ? "20" : "";
    }
}
