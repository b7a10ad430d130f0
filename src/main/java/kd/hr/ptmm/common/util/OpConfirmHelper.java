/*
 * Two guards for operation plug-ins; each returns quietly when allowed and otherwise throws
 * KDBizException, which ends the operation with that message.
 */
package kd.hr.ptmm.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.PermissionService;

/**
 * 操作确认及权限校验
 */
public class OpConfirmHelper {
    /**
     * 调用方确认后会在操作参数中带上 key，否则抛出确认提示
     */
    public static void showConfirmMessage(OperateOption option, String key, String msg) {
        // Only the key's presence counts, never its value.
        if (!option.containsVariable(key)) {
            throw new KDBizException(msg);
        }
    }

    public static void checkPermissionAndThrowKDBizException(String entityName, String opKey, String appId) {
        if (!PermissionService.hasPermission(appId, entityName, opKey)) {
            throw new KDBizException(ResManager.loadKDString("无该操作的权限。", "OpConfirmHelper_0", "hr-ptmm-common"));
        }
    }
}
