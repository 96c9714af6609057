/*
 * Resolves a request map into a TaxDataGetContext and collects the requested source data keys into
 * a set held by the context. It then runs one query built from the context's filters, query info
 * and ordering. Each returned row is fed to the context, and afterwards the context handles the
 * keys that matched no row. The query medium is resolved by name in two places: from the fixed
 * "queryMedia" parameter in prepareHead, and from the name the context already holds when it is
 * restored from cache.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.QueryMedia;
import kd.sit.sitbp.common.model.TaxDataBaseContext;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 获取数据handler
 *
 */
public class TaxDataGetHandler extends BaseTaxDataHandler<Map<String, Object>, Map<String, Object>, TaxDataGetContext> {

	private static final TaxDataGetHandler INSTANCE = new TaxDataGetHandler();

	public static TaxDataGetHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public TaxDataGetContext newParam(Map<String, Object> rawParam) {
		// An existing context stored under "taxDataGetContext" is reused as is. A QueryMedia
		// stored there seeds a new context. Anything else, including a missing entry, yields an
		// empty context.
		Object context = rawParam.get("taxDataGetContext");
		if (context instanceof TaxDataGetContext) return (TaxDataGetContext) context;
        if (context instanceof QueryMedia) return new TaxDataGetContext((QueryMedia) context);
		return new TaxDataGetContext();
	}

	public Class<? extends TaxDataGetContext> paramClass() {
		return TaxDataGetContext.class;
	}

	@Override
	public void prepareHead(TaxDataGetContext taxDataGetContext) {
		super.prepareHead(taxDataGetContext);
		// Runs after the base head preparation, so the fixed "queryMedia" value is read only once
		// the base class has finished its own setup.
		taxDataGetContext.queryMedia(QueryMedia.getByName(taxDataGetContext.getFixParam("queryMedia")));
	}

	@Override
	public void prepareBody(TaxDataGetContext taxDataGetContext) {
		// Each element of "data" is either a map carrying "srcDataKey" or a bare key, and both
		// forms are converted to strings. Because they go into a set, duplicates collapse:
		// [{srcDataKey: 7}, "7"] yields the single key "7".
		List<?> data = taxDataGetContext.removeTempParam("data");
		Set<String> srcDataKeys = Sets.newHashSetWithExpectedSize(data.size());
		// The set is attached to the context before it is filled, so the context holds the same
		// set object that the loop populates.
		taxDataGetContext.setSrcDataKeyList(srcDataKeys);
		for (Object datum : data) {
			if (datum instanceof Map) {
				srcDataKeys.add(BaseDataConverter.toString(((Map<?, ?>) datum).get("srcDataKey")));
			} else {
				srcDataKeys.add(BaseDataConverter.toString(datum));
			}
		}
	}

	@Override
	public void dealData(TaxDataGetContext taxDataGetContext) {
		List<QFilter> filters = taxDataGetContext.filters();
		DynamicObject[] query = SitDataServiceHelper.commonQuery(taxDataGetContext.getQueryInfo(), filters.toArray(new QFilter[0]), taxDataGetContext.orderBy());
		Set<String> srcDataKeyList = taxDataGetContext.getSrcDataKeyList();
		// The size hint is the number of distinct requested keys, or 500 when the context holds no
		// key set.
		taxDataGetContext.computeBizDataIfAbsent(srcDataKeyList == null ? 500 : srcDataKeyList.size());
		// A null or empty result skips row handling, and every key then goes through the
		// unmatched-data step.
		if (!ArrayUtils.isEmpty(query)) { // 循环所有的结果
			for (DynamicObject obj : query) {
				taxDataGetContext.accept(obj);
			}
		}
		// 处理未命中的数据
		taxDataGetContext.dealUnHintData();
	}

	@Override
	public void recoveryFromCache(TaxDataGetContext taxDataGetContext, Map<String, Object> rawParam) {
		// rawParam is not used here; the medium is rebuilt from the name kept in the restored
		// context.
		taxDataGetContext.queryMedia(QueryMedia.getByName(taxDataGetContext.getQueryMediaName()));
	}


}
