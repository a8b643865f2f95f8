/*
 * Declares only a static logger and has no methods.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApiService {

    private static final Log log = LogFactory.getLog(ApiService.class);

}
