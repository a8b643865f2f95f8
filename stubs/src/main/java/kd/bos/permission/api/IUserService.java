// Stand-in for the host platform (kd.bos): the user service.
package kd.bos.permission.api;

import java.util.List;
import kd.bos.permission.model.UserParam;

public interface IUserService {

    /** Adds each user (id 0) or updates it (its id), and sets the id and outcome on each param. */
    void addOrUpdate(List<UserParam> params);
}
