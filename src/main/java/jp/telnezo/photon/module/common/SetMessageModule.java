/*
 * Wraps the configured text in a one-element list stored under mapKey, and returns that map in the
 * result's return data under dtoKey. The three string parameters are read only when execute runs,
 * and each call builds a new map and list.
 */
package jp.telnezo.photon.module.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.annotation.ModuleParam;
import jp.telnezo.photon.annotation.ModuleVersion;
import jp.telnezo.photon.module.ModuleContext;
import jp.telnezo.photon.module.ModuleResult;
import jp.telnezo.photon.module.PhotonModule;

/**
 * メッセージを追加する
 */
@ModuleVersion("1.0.0")
@Deprecated
public class SetMessageModule implements PhotonModule {

    /** 格納先DTOのkey */
    @ModuleParam(required = true)
    private String dtoKey;
    /** 書き込み先Mapのkey */
    @ModuleParam(required = true)
    private String mapKey;
    /** 書き込む対象 */
    @ModuleParam(required = true)
    private String settingObject;

    public String getDtoKey() {
        return dtoKey;
    }

    public void setDtoKey(String dtoKey) {
        this.dtoKey = dtoKey;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getSettingObject() {
        return settingObject;
    }

    public void setSettingObject(String settingObject) {
        this.settingObject = settingObject;
    }

    @Override
    public ModuleResult execute(ModuleContext context) {
        ModuleResult result = new ModuleResult();
        Map<String, List<String>> setListMap = new HashMap<String, List<String>>();

        // The anonymous ArrayList subclass adds settingObject in its instance initializer, so the
        // list always holds exactly one entry, which is null if settingObject was never set.
        setListMap.put(mapKey, new ArrayList<String>() {
            {
                add(settingObject);
            }
        });
        result.getReturnData().put(dtoKey, setListMap);
        return result;
    }

}
