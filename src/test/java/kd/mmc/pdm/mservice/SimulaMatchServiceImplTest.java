/*
 * Opens the configuration simulator through the service with example data. It checks the form the
 * service returns, or the null and the error text it leaves when it cannot.
 */
package kd.mmc.pdm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

class SimulaMatchServiceImplTest {

    private final ISimulaMatchService service = new SimulaMatchServiceImpl();

    /**
     * A mutable HashMap, since the service writes error into it and the second test changes
     * billype and removes srcentity.
     */
    private final Map<String, Object> params = new HashMap<>(Map.of("srcentity", "sm_salorder", "srcentryentity", "billentry",
        "srcid", "300", "srcentryid", "301", "billype", "sale"));

    @BeforeEach
    void useExampleData() {
        System.setProperty("bos.data", "example/data");
    }

    @Test
    void aSaleBillsEntryOpensTheSimulatorWithItsOrgAndMaterial() {
        FormShowParameter form = (FormShowParameter) service.getFormShowParameter(params);
        assertEquals("pdm_productconfig", form.getFormId());
        assertEquals(ShowType.MainNewTabPage, form.getOpenStyle().getShowType());
        assertEquals("1", form.getCustomParams().get("org"));
        assertEquals("5000000020", form.getCustomParams().get("material"));
    }

    @Test
    void theSimulatorOpensAsItIsAskedAndOtherwiseSaysWhy() {
        // A map holding only simula gets a form without any bill lookup, with simula passed
        // through as a custom param.
        FormShowParameter simulated = (FormShowParameter) service.getFormShowParameter(new HashMap<>(Map.of("simula", "TRUE")));
        assertEquals("TRUE", simulated.getCustomParams().get("simula"));
        params.put("billype", "purchase");
        // A bill type with no simulator parameters returns null and explains itself only under the
        // map's error key.
        assertNull(service.getFormShowParameter(params));
        assertEquals("未找到匹配选配模拟器参数", params.get("error"));
        params.remove("srcentity");
        assertNull(service.getFormShowParameter(params));
        assertEquals("单据实体参数不存在", params.get("error"));
    }
}
