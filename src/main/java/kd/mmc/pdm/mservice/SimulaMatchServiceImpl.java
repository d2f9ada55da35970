/*
 * Builds the launch parameters for the product configuration form (pdm_productconfig, opened as a
 * new main tab) from a caller's parameter map. getFormShowParameter either takes a shortcut when
 * the "simula" flag is "true", or validates the source bill keys with validPara, loads the bill
 * and its entry, and for sale-type bills copies the header org and entry material ids into the map
 * before building the form parameter. The map is shared state: errors are reported through its
 * "error" key, and the method returns null in every failure case, so callers must check both.
 */
package kd.mmc.pdm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.enums.MatchBillTypeEnum;
import kd.mmc.pdm.common.util.DynamicObjUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * @desc 选配模拟器获取入参
 *
 */

public class SimulaMatchServiceImpl  implements ISimulaMatchService {

    private static final Log log = LogFactory.getLog(SimulaMatchServiceImpl.class);
    /**
     *  组织key
     */
    private static final String KEY_ORG= "org";
    /**
     *  物料主数据key
     */
    private static final  String KEY_MATERIALMASTERID = "materialmasterid";


    @Override
    public Object getFormShowParameter(Map<String, Object> paras) {
        DynamicObject org=null;
        DynamicObject materiel =null;
        Object tempObj=null;
        FormShowParameter showParameter = null;
        log.info("开始获取参数 getFormShowParameter");
        //如果参数为空，则创建对象
        if (StringUtils.isBlank(paras)){
            // A fresh map is used when none is given; the caller then cannot see the error that is
            // later written into it.
            paras = new HashMap<>();
        }

        //错误提示信息
        paras.put("error","");

        // The "error" key has just been reset to empty, so a message left by an earlier call on
        // the same map does not survive a successful path. A "simula" value matching "true" in any
        // case, such as "TRUE", opens the form with the map as given and skips validation and bill
        // loading.
        Object simul =paras.get("simula");
        //判断是否是模拟选配档案模拟器
        if (StringUtils.isNotBlank(simul)&&StringUtils.equalsIgnoreCase(simul.toString(),"true")){
            showParameter = MMCUtils.createFormShowParameter("pdm_productconfig", ShowType.MainNewTabPage,paras,null);
            return showParameter;
        }
        //参数校验
        String errStr=validPara(paras);
        // validPara returns an empty string when all five keys are present, so any length above
        // zero means failure; showParameter is still null here.
        if (errStr.length()>0){
            paras.put("error",errStr);
            return showParameter;
        }

        // Values are read with String.valueOf, so they are strings even when the caller passed
        // numbers; the bill-type key is "billype", the same key validPara checks.
        String billType=String.valueOf(paras.get("billype"));
        String srcentity=String.valueOf(paras.get("srcentity"));
        String srcentryentity=String.valueOf(paras.get("srcentryentity"));
        String srcid=String.valueOf(paras.get("srcid"));
        String srcentryid=String.valueOf(paras.get("srcentryid"));
        //不同类型订单规则取值不同
        DynamicObject billObj =BusinessDataServiceHelper.loadSingle(srcid,srcentity);
        // A bill that no longer exists has no entries, so it ends in the not-found error below.
        DynamicObjectCollection billEntryObjs =billObj==null?new DynamicObjectCollection():billObj.getDynamicObjectCollection(srcentryentity);
        // srcentryid must parse as a long; a non-numeric value throws NumberFormatException out of
        // this method instead of setting "error".
        DynamicObject billEntryObj =DynamicObjUtils.getObjByID(billEntryObjs,Long.parseLong(srcentryid));

        // Only the sale bill type fills org and materiel; any other type leaves both null and
        // falls through to the not-found error. The org comes from the bill header and the
        // material from the selected entry.
        if(StringUtils.equalsIgnoreCase(MatchBillTypeEnum.SALE.getValue(),billType)){//销售类：取销售单分录上的物料
            //取组织
            tempObj=MMCUtils.getDynamicObjectData(billObj,KEY_ORG);
            if(StringUtils.isNotBlank(tempObj)){
                org=(DynamicObject)tempObj;
            }
            //取销售物料
            tempObj=MMCUtils.getDynamicObjectData(billEntryObj,KEY_MATERIALMASTERID);
            if(StringUtils.isNotBlank(tempObj)){
                materiel=(DynamicObject)tempObj;
            }
        }

        //获取组装界面参数
        if (org!=null&&materiel!=null){
            // Primary keys are stored as strings under "org" and "material"; because paras is
            // passed into the form parameter, the opened form can read them.
            paras.put("org",String.valueOf(org.getPkValue()));
            paras.put("material",String.valueOf(materiel.getPkValue()));
            showParameter = MMCUtils.createFormShowParameter("pdm_productconfig", ShowType.MainNewTabPage,paras,null);
            log.info("结束 获取参数 getFormShowParameter ");
            return showParameter;
        }

        // Reached when the bill type is not sale, or when the org or material field is empty.
        paras.put("error",ResManager.loadKDString("未找到匹配选配模拟器参数","SimulaMatchServiceImpl_0", "mmc-pdm-mservice",new Object[0]));
        return showParameter;

    }
    /**
     * 参数校验
     *
     */
    private String validPara(Map<String, Object> paras){
        // Checks run in a fixed order and stop at the first missing or blank key, so only one
        // message is returned; for example, with both srcid and billype absent, the result is the
        // srcid message.
        String errStr="";
        //单据为空参数校验
        if (!paras.containsKey("srcentity")||StringUtils.isBlank(paras.get("srcentity"))){
            errStr=ResManager.loadKDString("单据实体参数不存在","SimulaMatchServiceImpl_1", "mmc-pdm-mservice", new Object[0]);
        }
        //校验分录
        else if (!paras.containsKey("srcentryentity")||StringUtils.isBlank(paras.get("srcentryentity"))){
            errStr=ResManager.loadKDString("单据分录实体参数不存在","SimulaMatchServiceImpl_2", "mmc-pdm-mservice", new Object[0]);
        }
        //校验单据ID
        else if (!paras.containsKey("srcid")||StringUtils.isBlank(paras.get("srcid"))){
            errStr=ResManager.loadKDString("单据内码参数不存在","SimulaMatchServiceImpl_3", "mmc-pdm-mservice",new Object[0]);
        }
        //校验单据行ID
        else if (!paras.containsKey("srcentryid")||StringUtils.isBlank(paras.get("srcentryid"))){
            errStr=ResManager.loadKDString("单据分录内码参数不存在","SimulaMatchServiceImpl_4", "mmc-pdm-mservice",new Object[0]);
        }
        //校验单据类型
        else if (!paras.containsKey("billype")||StringUtils.isBlank(paras.get("billype"))){
            errStr=ResManager.loadKDString("单据类型参数不存在","SimulaMatchServiceImpl_5", "mmc-pdm-mservice",new Object[0]);
        }

        return errStr;

    }


}
