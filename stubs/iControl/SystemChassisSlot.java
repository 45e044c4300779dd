// Stand-in for the device SOAP API's chassis slot bean.
package iControl;

/**
 * Has no setters, unlike the library's bean.
 */
public class SystemChassisSlot {
    private long slot_id;
    private boolean is_down;

    public long getSlot_id() {
        return slot_id;
    }

    public boolean isIs_down() {
        return is_down;
    }
}
