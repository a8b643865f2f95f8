/*
 * Opens an enterprise for a tax number through the open API. It validates the JSON payload, then
 * either returns the stored app credentials when the tax number already has the requested product,
 * or creates the organizations, the product setting, an invoice permission and the e-tax accounts.
 * For the FPY source, the tax number becomes a child of root 0 and gets its own third-party app,
 * user and access config. For other sources, a group org keyed by systemSource is found or
 * created, and the credentials belong to that group. buildAddOrgResponseDTO reads back the access
 * config that add3rdAppsAndAesKey saved, so repeat calls return the same appId and secret.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.RandomSingleton;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.formplugin.org.webapi.AddorgService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.constant.AllESystemSource;
import kd.imc.sim.formplugin.openapi.dto.AllEAddCompanyDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEAddOrgResponseDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description: 开通企业、组织
 */
public class AllEAddOrgAndCompanyImpl implements OpenApiService {

	private static final Log log = LogFactory.getLog(AllEAddOrgAndCompanyImpl.class);


	/**
	 * Product code for issuing invoices; it selects the issuechannel field and the
	 * ISSUE_INVOICE_SERVICE permission group.
	 */
	private static final String PRODUCT_ISSUE_INVOICE = "1";

	/**
	 * Product code for collecting invoices; it selects the authtype field and the
	 * COLLECT_INVOICE_SERVICE permission group.
	 */
	private static final String PRODUCT_COLLECT_INVOICE = "2";

	/**
	 * Validation failures come back as fail results, but getUserMap can still throw KDBizException
	 * from the creation path.
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {
		// 验证传入参数
		if (null == requestVo) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEAddOrgAndCompanyImpl_0", "imc-sim-webapi"));
		}
		// 解析参数
		AllEAddCompanyDTO allEAddCompanyDTO = JSON.parseObject(requestVo.getData(), AllEAddCompanyDTO.class);
		// The parsed DTO is serialized again for the log, so only fields that AllEAddCompanyDTO
		// maps show up here.
		log.info(String.format("数电api AllEAddOrgAndCompanyImpl requestData：%s", JSON.toJSONString(allEAddCompanyDTO)));
		// Guards against a null parse result, which is a separate case from the null request
		// above.
		if (null == allEAddCompanyDTO) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEAddOrgAndCompanyImpl_0", "imc-sim-webapi"));
		}
		// 判断参数
		if (StringUtils.isEmpty(allEAddCompanyDTO.getTaxNo())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("税号不能为空", "AllEAddOrgAndCompanyImpl_1", "imc-sim-webapi"));
		}
		if (StringUtils.isEmpty(allEAddCompanyDTO.getCompanyName())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("企业名称不能为空", "AllEAddOrgAndCompanyImpl_2", "imc-sim-webapi"));
		}
		// A missing tax channel is defaulted to "1" instead of being rejected.
		if (StringUtils.isEmpty(allEAddCompanyDTO.getTaxChannel())) {
			allEAddCompanyDTO.setTaxChannel("1");
		}
		if (StringUtils.isEmpty(allEAddCompanyDTO.getProductName())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("订阅产品不能为空", "AllEAddOrgAndCompanyImpl_3", "imc-sim-webapi"));
		}
		// Only "1" and "2" are accepted, matching PRODUCT_ISSUE_INVOICE and
		// PRODUCT_COLLECT_INVOICE.
		ImmutableSet<String> productKeySet = ImmutableSet.of("1", "2");
		if (!productKeySet.contains(allEAddCompanyDTO.getProductName())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("订阅产品不存在", "AllEAddOrgAndCompanyImpl_4", "imc-sim-webapi"));
		}
		// At least one e-tax account is required; each one later becomes a bdm_einvoice_account
		// row unless it already exists.
		if (allEAddCompanyDTO.getTaxUserList() == null || allEAddCompanyDTO.getTaxUserList().isEmpty()) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("电子税局账号不能为空", "AllEAddOrgAndCompanyImpl_5", "imc-sim-webapi"));
		}

		// An empty callback URL is allowed; a non-empty one is limited to 100 characters.
		if (!StringUtils.isEmpty(allEAddCompanyDTO.getCallbackUrl()) && allEAddCompanyDTO.getCallbackUrl().length() > 100) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("回调地址超长", "AllEAddOrgAndCompanyImpl_6", "imc-sim-webapi"));
		}

		// orgCode starts as systemSource and is the group number to create or match; for an
		// existing FPY enterprise it is replaced by the tax number.
		String orgCode = allEAddCompanyDTO.getSystemSource();
		// 已经开过一次，重新调用api 返回appid等参数（多次请求需要保持幂等性）
		DynamicObject enterpriseDO = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id,number,org,issuechannel,authtype", new QFilter("number", "=", allEAddCompanyDTO.getTaxNo()).toArray());
		// Set to true when the requested product is already configured on the existing enterprise,
		// which is the case where a stored result is returned.
		boolean existProduct = false;
		if (enterpriseDO != null) {
			// 税号已存在，检查传入的集团是否正确
			// 对于非数电源，集团编码就是集团名称，数电源集团编码为税号
			if (AllESystemSource.FPY.getOrgCode().equals(orgCode)) {
				orgCode = allEAddCompanyDTO.getTaxNo();
			}
			// 判断订阅(1:发票开具;2:发票采集)
			if (PRODUCT_ISSUE_INVOICE.equals(allEAddCompanyDTO.getProductName()) && !StringUtils.isEmpty(enterpriseDO.getString("issuechannel"))) {
				// For example, after a first call with product "1", addCompanyAndPermission has
				// set issuechannel to "0", so a second identical call sets this flag and returns
				// the stored credentials.
				existProduct = true;
			} else if (PRODUCT_COLLECT_INVOICE.equals(allEAddCompanyDTO.getProductName())
					&& !StringUtils.isEmpty(enterpriseDO.getString("authtype"))) {
				existProduct = true;
			}
			// The enterprise's org is reloaded and replaced by its parent when a parent loads, so
			// a company under a group is matched against the group number. Otherwise the org's own
			// number is used, which fits FPY orgs numbered by tax number.
			DynamicObject org = enterpriseDO.getDynamicObject("org");
			org = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bdm_org");
			DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle(org.get("parent"), "bdm_org");
			if (parentOrg != null) {
				org = parentOrg;
			}
			// A matching group with the product not yet configured passes both checks and
			// continues to the creation steps below.
			if (orgCode == null || !orgCode.equals(org.getString("number"))) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("税号已存在，传入systemSource与税号所属组织不一致", "AllEAddOrgAndCompanyImpl_7", "imc-sim-webapi"));
			} else if (existProduct) {
				// Null here means no access config exists under orgCode.
				AllEAddOrgResponseDTO allEAddOrgResponseDTO = buildAddOrgResponseDTO(orgCode);
				if (allEAddOrgResponseDTO == null) {
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("税号未通过此api注册，无业务系统信息", "AllEAddOrgAndCompanyImpl_8", "imc-sim-webapi"));
				} else {
					return ResponseVo.success(SerializationUtils.toJsonString(allEAddOrgResponseDTO));
				}
			}
		}

		// A new FPY tax number takes this branch. An existing one had orgCode replaced by the tax
		// number above, so it continues to the group path instead.
		if (AllESystemSource.FPY.getOrgCode().equals(orgCode)) {
			// 创建组织并授权
			Long orgId = addChildOrg(allEAddCompanyDTO.getTaxNo(), allEAddCompanyDTO.getCompanyName(), allEAddCompanyDTO.getTaxNo(), allEAddCompanyDTO.getCompanyName(), 0L);
			// 增加电子税局账号权限/支持多个账户
			addCompanyAndPermission(orgId, allEAddCompanyDTO.getTaxNo(), allEAddCompanyDTO.getTaxUserList(), allEAddCompanyDTO.getProductName());
			// Credentials are keyed by the tax number and are created only after the org and its
			// permission are in place.
			AllEAddOrgResponseDTO allEAddOrgResponseDTO = add3rdAppsAndAesKey(allEAddCompanyDTO.getTaxNo(), allEAddCompanyDTO.getCompanyName(),allEAddCompanyDTO.getCallbackUrl());
			return ResponseVo.success(SerializationUtils.toJsonString(allEAddOrgResponseDTO));
		}

		// 1.查看集团是否存在
		DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "", new QFilter("number", "=", orgCode).toArray());
		AllEAddOrgResponseDTO allEAddOrgResponseDTO;
		Long rootId;
		// The new group takes both its number and its name from systemSource, and its credentials
		// are generated under that code.
		if (org == null) {
			//不存在集团，创建集团并创建用户
			//创建一个集团
			String orgName = allEAddCompanyDTO.getSystemSource();
			rootId = addRootOrg(orgCode, orgName);
			allEAddOrgResponseDTO = add3rdAppsAndAesKey(orgCode, orgName, allEAddCompanyDTO.getCallbackUrl());
		} else {
			//存在集团，不创建直接添加组织
			rootId = org.getLong("id");
			// An existing group reuses its stored credentials; this fails when the group has no
			// access config, meaning it was not created through this API.
			allEAddOrgResponseDTO = buildAddOrgResponseDTO(orgCode);
			if (allEAddOrgResponseDTO == null) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("税号未通过此api注册，无业务系统信息", "AllEAddOrgAndCompanyImpl_8", "imc-sim-webapi"));
			}
		}

		// Every company under a non-FPY group is created as a child of rootId and shares the
		// group's credentials.
		Long orgId = addChildOrg(allEAddCompanyDTO.getTaxNo(), allEAddCompanyDTO.getCompanyName(), allEAddCompanyDTO.getTaxNo(), allEAddCompanyDTO.getCompanyName(), rootId);
		// 增加电子税局账号权限
		addCompanyAndPermission(orgId, allEAddCompanyDTO.getTaxNo(), allEAddCompanyDTO.getTaxUserList(), allEAddCompanyDTO.getProductName());
		return ResponseVo.success(SerializationUtils.toJsonString(allEAddOrgResponseDTO));
	}

	/**
	 * Builds the response from the access config whose code is orgCode. appSecuret and aesKey both
	 * get aes_pwds, the plain secret stored by add3rdAppsAndAesKey, while account id and URL come
	 * from the current request context. Returns null when no config exists.
	 */
	private AllEAddOrgResponseDTO buildAddOrgResponseDTO(String orgCode) {
		DynamicObject appAccessConfig = BusinessDataServiceHelper.loadSingle("invsm_app_access_config", "aes_pwds",
				new QFilter("code", "=", orgCode).toArray());
		if (appAccessConfig == null) {
			return null;
		}
		AllEAddOrgResponseDTO allEAddOrgResponseDTO = new AllEAddOrgResponseDTO();
		allEAddOrgResponseDTO.setAccountId(RequestContext.get().getAccountId());
		allEAddOrgResponseDTO.setRequestUrl(RequestContext.get().getClientUrl());
		allEAddOrgResponseDTO.setAppId(orgCode);
		allEAddOrgResponseDTO.setAppSecuret(appAccessConfig.getString("aes_pwds"));
		allEAddOrgResponseDTO.setAesKey(appAccessConfig.getString("aes_pwds"));
		allEAddOrgResponseDTO.setUser(orgCode);
		allEAddOrgResponseDTO.setBusinessSystemCode(orgCode);
		return allEAddOrgResponseDTO;
	}

	/**
	 * Registers a third-party app numbered by taxNo and linked to one enabled API service. It then
	 * adds or updates a user with the same number, grants that user API authorizations, and saves
	 * an access config holding the secret. The plain secret appears only in the returned DTO and
	 * the access config.
	 */
	private AllEAddOrgResponseDTO add3rdAppsAndAesKey(String taxNo, String taxName, String callBackUrl) {
		// 增加三方应用
		DynamicObject thirdApps = BusinessDataServiceHelper.newDynamicObject("openapi_3rdapps");
		thirdApps.set("number", taxNo);
		thirdApps.set("name", "发票云api");
		thirdApps.set("enable", "1");
		// The same 16-character secret is stored encrypted in syspwd and unencrypted in aes_pwds.
		String appSecret = randomPWD16();
		thirdApps.set("syspwd", EncryptUtils.encryptPSW(appSecret));
		thirdApps.set("allowip", Boolean.TRUE);
		DynamicObjectCollection items = thirdApps.getDynamicObjectCollection("entryentity");
		DynamicObject item = items.addNew();

		// The single entry row links the app to the enabled API service with this appid.
		QFilter filter = new QFilter("appid", "=", "0QHC5B1PZ/Z3");
		filter.and("enable", "=", "1");
		DynamicObject addIdDO = BusinessDataServiceHelper.loadSingle("open_apiservice_new", "id", filter.toArray());
		item.set("apiservice", addIdDO.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { thirdApps });

		// getUserMap throws on failure, so a returned map carries the userId produced by the user
		// service.
		Map<String, Object> userMap = this.getUserMap(taxNo, taxName);
		if (!CollectionUtils.isEmpty(userMap)) {
			Long userId = (Long)userMap.get("userId");
			addOpenServiceAuth(userId);
		}

		// 生成秘钥
		DynamicObject appAccessConfig = BusinessDataServiceHelper.newDynamicObject("invsm_app_access_config");
		appAccessConfig.set("code", taxNo);
		appAccessConfig.set("name", taxName);
		appAccessConfig.set("encryption_type", "0");
		appAccessConfig.set("aes_pwds", appSecret);
		appAccessConfig.set("callback_url",callBackUrl);
		appAccessConfig.set("is_valid", "1");
		SaveServiceHelper.save(new DynamicObject[] { appAccessConfig });

		AllEAddOrgResponseDTO allEAddOrgResponseDTO = new AllEAddOrgResponseDTO();
		allEAddOrgResponseDTO.setAccountId(RequestContext.get().getAccountId());
		allEAddOrgResponseDTO.setRequestUrl(RequestContext.get().getClientUrl());
		allEAddOrgResponseDTO.setAppId(taxNo);
		allEAddOrgResponseDTO.setAppSecuret(appSecret);
		allEAddOrgResponseDTO.setAesKey(appSecret);
		allEAddOrgResponseDTO.setUser(taxNo);
		allEAddOrgResponseDTO.setBusinessSystemCode(taxNo);
		return allEAddOrgResponseDTO;
	}

	/**
	 * Draws 16 characters uniformly from a 62-character alphabet using the shared SecureRandom,
	 * which gives about 16 × 5.95 ≈ 95 bits of randomness.
	 */
	private String randomPWD16() {
		char[] charArray = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
		final StringBuilder sb = new StringBuilder();
		SecureRandom r = RandomSingleton.getInstance();
		for (int x = 0; x < 16; x++) {
			sb.append(charArray[r.nextInt(charArray.length)]);
		}
		return sb.toString();
	}

	/**
	 * 增加电子税局账号权限
	 */
	private void addCompanyAndPermission(Long orgId, String taxNo, List<AllEAddCompanyDTO.AllETaxAccount> taxAccountList, String productName) {
		// The enterprise record is looked up by the org id just created. Setting issuechannel "0"
		// or authtype "4" makes the field non-empty, which is what processer checks to detect an
		// existing product.
		DynamicObject epBaseInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id,issuechannel,authtype,number,org", new QFilter("org", "=", orgId).toArray());
		if (PRODUCT_ISSUE_INVOICE.equals(productName)) {
			epBaseInfo.set("issuechannel", "0");
		} else if (PRODUCT_COLLECT_INVOICE.equals(productName)) {
			epBaseInfo.set("authtype", "4");
		}

		ImcSaveServiceHelper.update(epBaseInfo);

		// One permission row is saved per call, with its service group chosen by the product code.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_permission");
		obj.set("orginfo", orgId);
		obj.set("epinfo", epBaseInfo);
		obj.set("authstate", "1");
		if (PRODUCT_ISSUE_INVOICE.equals(productName)) {
			obj.set("servergroup", PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo());
		} else if (PRODUCT_COLLECT_INVOICE.equals(productName)) {
			obj.set("servergroup", PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo());
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		//增加账号信息
		for(AllEAddCompanyDTO.AllETaxAccount allETaxAccount : taxAccountList){
			QFilter qFilter = new QFilter("taxno","=",taxNo);
			qFilter.and("alleinvoiceaccount","=",allETaxAccount.getEtaxAccount());
			boolean exists = QueryServiceHelper.exists("bdm_einvoice_account", qFilter.toArray());
			if(!exists){
				DynamicObject bdmEInvoiceAccount = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
				bdmEInvoiceAccount.set("epinfo",epBaseInfo.getPkValue());
				bdmEInvoiceAccount.set("taxno",taxNo);
				bdmEInvoiceAccount.set("alleinvoiceaccount",allETaxAccount.getEtaxAccount());
				bdmEInvoiceAccount.set("enable","1");
				SaveServiceHelper.save(new DynamicObject[] { bdmEInvoiceAccount });
			}
		}

	}

	/**
	 * 添加集团组织（上级传0）
	 *
	 * @param orgNumber
	 * @param orgName
	 * @return
	 */
	private Long addRootOrg(String orgNumber, String orgName) {
		// A root has parent 0 and no tax number, in both the org and the bdm_org record.
		AddorgService service = new AddorgService();
		Long rootId = service.addOrg(orgNumber, orgName, null, 0L);
		service.addBdmOrg(0L, rootId, orgNumber, orgName, null, null);
		return rootId;
	}

	/**
	 * 添加下级组织
	 *
	 * @param orgNumber
	 * @param orgName
	 * @param taxno
	 * @param entName
	 * @param parent
	 * @return
	 */
	private Long addChildOrg(String orgNumber, String orgName, String taxno, String entName, Long parent) {

		// In this class orgNumber and taxno are both the tax number, and orgName and entName are
		// both the company name.
		AddorgService service = new AddorgService();
		// 创建一个子孙部门
		Long orgId = service.addOrg(orgNumber, orgName, taxno, parent);
		// 创建一条组织信息
		service.addBdmOrg(parent, orgId, orgNumber, orgName, taxno, entName);
		return orgId;
	}

	/**
	 * Creates or updates a platform user numbered and named like the app. When a user with this
	 * number exists, its id is passed so addOrUpdate updates it; otherwise id 0 asks for a new
	 * user. Success and the new id are read back from the same UserParam after the call.
	 */
	private Map<String, Object> getUserMap(String number, String name) {
		// 判断用户是否已经存在
		QFilter filter = new QFilter("number", "=", number);
		DynamicObject userObject = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] { filter });
		long id = 0l;
		if (userObject != null) {
			log.info("用户已经存在number:{},phone:{},email:{}", number);
			id = userObject.getLong("id");
		}

		List<UserParam> paramList = new ArrayList();
		UserParam user = new UserParam();
		user.setId(id);
		Map<String, Object> dataMap = new HashMap();
		dataMap.put("number", number);
		dataMap.put("name", name);
		dataMap.put("username", number);
		dataMap.put("usertype", "1");
		dataMap.put("idcard", "");
		dataMap.put("birthday", "1993-8-8");
		dataMap.put("gender", "1");
		dataMap.put("picturefield", "");

		// 设置邮箱
		dataMap.put("email", UUID.next() + "@qq.com");

		// The position entry list is left empty, so the user is added without positions.
		List<Map<String, Object>> posList = new ArrayList<Map<String, Object>>(4);
		dataMap.put("entryentity", posList);
		user.setDataMap(dataMap);
		paramList.add(user);
		IUserService userService = (IUserService)ServiceFactory.getService(IUserService.class);
		userService.addOrUpdate(paramList);
		// Only one UserParam was sent, so only the first result is checked; an empty result list
		// counts as failure.
		Iterator iterator = paramList.iterator();

		if (iterator.hasNext()) {
			UserParam result = (UserParam)iterator.next();
			if (!result.isSuccess()) {
				throw new KDBizException(new ErrorCode("0001", result.getMsg()));
			} else {
				Map<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put("userId", result.getId());
				userInfo.put("userName", number);
				userInfo.put("name", name);
				return userInfo;
			}
		} else {
			throw new KDBizException(new ErrorCode("0002", ResManager.loadKDString("创建用户失败", "AllEAddOrgAndCompanyImpl_9", "imc-sim-webapi")));
		}
	}

	/**
	 * Grants the user access to the enabled API services with these three appids. Each service's
	 * authorization record is found by API number or created new, the user is appended if absent,
	 * and all changed records are saved in one batch.
	 */
	private void addOpenServiceAuth(Long userId) {
		QFilter filter = new QFilter("appid", "in", new String[] { "0QHC5B1PZ/Z3", "0QHC=8NRINCF", "0QHC8968SM1T" });
		QFilter status = new QFilter("enable", "=", "1");
		DynamicObjectCollection serviceList = QueryServiceHelper.query("open_apiservice_new", "id,number", new QFilter[] { filter, status });
		if (!CollectionUtils.isEmpty(serviceList)) {
			MainEntityType type = EntityMetadataCache.getDataEntityType("open_apiauthorize");
			List<DynamicObject> objects = new ArrayList<>(serviceList.size());
			for (DynamicObject value : serviceList) {
				Object pk = null;
				String apiNumber = value.getString("number");
				QFilter[] filters = { new QFilter("api_number", "=", apiNumber) };
				DynamicObject object = QueryServiceHelper.queryOne("open_apiauthorize", "id,api_number", filters);
				if (object != null) {
					pk = object.get("id");
					object = BusinessDataServiceHelper.loadSingle(pk, "open_apiauthorize");
				} else {
					object = new DynamicObject(type);
				}
				DynamicObjectCollection userCollection = object.getDynamicObjectCollection("api_users");
				// A null result means the user is already authorized for this API, so the record
				// is neither changed nor saved.
				Long addUserId = getApiUsers(userCollection, userId);
				if (addUserId != null) {
					DynamicObject obj = userCollection.addNew();
					obj.set("fbasedataid_id", addUserId);
					object.set("api_number", apiNumber);
					object.set("api_users", userCollection);
					objects.add(object);
				}
			}
			if (!CollectionUtils.isEmpty(objects)) {
				SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
			}
		}

	}

	/**
	 * Returns userId when it is absent from the authorized users and null when it is already
	 * present, which keeps the list free of duplicates.
	 */
	private Long getApiUsers(DynamicObjectCollection userCollection, Long userId) {
		for (DynamicObject obj : userCollection) {
			Long user = obj.getLong("fbasedataid_id");
			if (user.equals(userId)) {
				return null;
			}
		}
		return userId;
	}
}
