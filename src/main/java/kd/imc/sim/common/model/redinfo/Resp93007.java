/*
 * Holds a list of Resp93007Hzxxb plus an int zjls through plain accessors. The list stays null
 * until it is set.
 */
package kd.imc.sim.common.model.redinfo;

import java.util.List;

public class Resp93007 {

    private List<Resp93007Hzxxb> hzxxb;
    private int zjls;

    public List<Resp93007Hzxxb> getHzxxb() {
        return hzxxb;
    }

    public void setHzxxb(List<Resp93007Hzxxb> hzxxb) {
        this.hzxxb = hzxxb;
    }

    public int getZjls() {
        return zjls;
    }

    public void setZjls(int zjls) {
        this.zjls = zjls;
    }
}
