package kd.mmc.pdm.mservice;

import java.util.Map;

/**
 * The parameters that open the configuration simulator.
 */
public interface ISimulaMatchService {

    Object getFormShowParameter(Map<String, Object> paras);
}
