// Stand-in for the host platform: runs an operation with its plug-ins the way the host does.
package kd.bos.entity.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.Filter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OperationRunner {
    /** The outcome: whether it went through, the failure or cancel message, and the field keys asked for. */
    public record Result(boolean success, String message, List<String> fieldKeys) {
    }

    public static Result execute(String opKey, String entity, Object[] pks, OperateOption option,
                                 AbstractOperationServicePlugIn... plugIns) {
        DynamicObject[] dataEntities = DataStore.load(entity, "*", new Filter("id", "in", Arrays.asList(pks)));
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.operateOption = option;
                plugIn.operateMeta = Map.of("key", opKey);
                plugIn.billEntityType = entityType;
                plugIn.onPreparePropertys(prepareArgs);
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            Arrays.stream(plugIns).forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
            ExtendedDataEntity[] extended = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setDataEntities(extended);
                validator.validate();
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(dataEntities);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
                if (beforeArgs.isCancel()) {
                    return new Result(false, beforeArgs.getCancelMessage(), prepareArgs.getFieldKeys());
                }
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(dataEntities);
            Arrays.stream(plugIns).forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
            if ("save".equals(opKey) || "submit".equals(opKey)) {
                DataStore.save(entity, dataEntities);
            }
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(dataEntities);
            Arrays.stream(plugIns).forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
            return new Result(true, null, prepareArgs.getFieldKeys());
        } catch (KDBizException ex) {
            return new Result(false, ex.getMessage(), prepareArgs.getFieldKeys());
        }
    }
}
