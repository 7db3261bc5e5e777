/*
 * Keeps one shared, name-sorted map of entity rules loaded from an XML config file, and rewrites
 * that file. The first getIntance call builds the instance, which loads the file. saveRule and
 * removeRule change a copy of the map and pass it to saveConf, which writes the whole file and
 * then reloads it into the map. Readers get copies of the map, its names or its values, and the
 * synchronized methods all lock on the one instance. buildSampleData turns date and enum rules
 * into example values for a given timestamp.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.XmlHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * 实体规则 Manager <br/>
 */
public class EntityRuleMgr {

	public static final String LOG = "Entity Rule Config";

	public static final String s_ConfigFile = "conf/RuntimeTool/entityRule.xml";

	public static final String XML_ROOT = "entityRule";
	public static final String XML_RULE = "rule";
	public static final String NAME = "name";
	public static final String TYPE = "type";

	/**
	 * TreeMap(String ruleName,EntityRule type)
	 */
	protected Map<String, EntityRule> _rules = new TreeMap<String, EntityRule>();

	/**
	 * Created on the first getIntance call; if loading fails there, it stays null and the next
	 * call tries again.
	 */
	private static EntityRuleMgr _instance = null;

	/**
	 * EntityRuleMgr私有构造函数
	 */
	private EntityRuleMgr() {
		reloadConf();
	}

	/**
	 * 获取EntityRuleMgr的单例
	 * 
	 * @return EntityRuleMgr实例
	 */
	public static synchronized EntityRuleMgr getIntance() {
		if (_instance == null) {
			_instance = new EntityRuleMgr();
		}
		return _instance;
	}

	/**
	 * 加载实体规则配置
	 */
	public synchronized void reloadConf() {
		// Cleared first so a reload drops rules removed from the file; if the file itself can not
		// be read, the map is left empty and a RuntimeException is thrown.
		_rules.clear();

		try {
			Element eleRoot = XmlHandler.getXmlRootFromFile(s_ConfigFile);
			List<Element> lstChildren = eleRoot.elements();
			// A child that fails to parse is logged with its XML and skipped, so the other rules
			// still load; a later rule with the same name replaces an earlier one.
			for (Element eleItem : lstChildren) {
				try {
					String sName = eleItem.attributeValue(NAME);
					String sType = eleItem.attributeValue(TYPE);
					String sValue = eleItem.getText();

					EntityRule rule = new EntityRule(sName);
					rule.setType(sType);
					rule.setValue(sValue);
					_rules.put(rule.getName(), rule);
				} catch (Throwable err) {
					ToolUtilities.error(LOG, "Failed to load Entity Rule config : \n"
							+ ToolUtilities.xmlElement2String(eleItem) + "________________________________", err);
				}
			}
		} catch (Throwable exp) {
			ToolUtilities.fatal(LOG, "Failed to load Entity Rule config : " + s_ConfigFile, exp);
			throw new RuntimeException(exp);
		}
	}

	/**
	 * 保存实体规则至配置文件entityRule.xml
	 * 
	 * @param rules
	 *            Map(String ruleName,EntityRule type)
	 * @throws Throwable
	 */
	public synchronized void saveConf(Map<String, EntityRule> rules) throws Throwable {
		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleRoot = doc.createElement(XML_ROOT);

		for (Map.Entry<String, EntityRule> entry : rules.entrySet()) {
			EntityRule rule = entry.getValue();
			Element eleRule = doc.createElement(XML_RULE);
			eleRule.addAttribute(NAME, rule.getName());
			eleRule.addAttribute(TYPE, rule.getType());
			eleRule.setText(rule.getValue());

			eleRoot.add(eleRule);
		}
		// The declaration is added by hand and states UTF-8, matching the encoding the file is
		// saved with.
		String sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + ToolUtilities.xmlElement2String(eleRoot);
		ToolUtilities.saveFile(s_ConfigFile, sXml, "UTF-8", false);

		// Taken after the file is written but before reloading, so it still holds the rules in
		// force before this save.
		Map<String, EntityRule> oldRules = new TreeMap<String, EntityRule>(_rules);

		try {
			// Reloading reads back what was just written. If the new file does not load, the old
			// rules are restored and written back, which reloads once more, and the first error is rethrown.
			reloadConf();
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, err);
			_rules.clear();
			_rules.putAll(oldRules);
			// When the failed map already equals the old rules, writing it again would only repeat
			// the content that just failed, so the rollback write is skipped.
			if (!oldRules.equals(rules)) {
				ToolUtilities.warning(LOG, "Now going to save original rule config");
				try {
					saveConf(oldRules);
				} catch (Throwable rollbackErr) {
					ToolUtilities.fatal(LOG, rollbackErr);
				}
			}
			throw err;
		}
	}

	/**
	 * 更新一条实体规则
	 * 
	 * @param newRule
	 *            EntityRule类型
	 * @throws Throwable
	 */
	public synchronized void saveRule(EntityRule newRule) throws Throwable {
		// Works on a copy; the shared map changes only when saveConf reloads the written file. A
		// rule with an existing name replaces it.
		Map<String, EntityRule> mapRules = getAllEntityRuleMap();
		mapRules.put(newRule.getName(), newRule);
		saveConf(mapRules);
	}

	/**
	 * 删除一条实体规则
	 * 
	 * @param ruleName
	 *            实体规则名称
	 * @throws Throwable
	 */
	public synchronized void removeRule(String ruleName) throws Throwable {
		Map<String, EntityRule> mapRules = getAllEntityRuleMap();
		mapRules.remove(ruleName);
		saveConf(mapRules);
	}

	/**
	 * 获取实体规则名字
	 * 
	 * @return 实体规则名字Set<String>
	 */
	public synchronized Set<String> getAllEntityRuleName() {
		// A sorted copy of the names (the map's key set view can not cross RMI).
		return new TreeSet<String>(_rules.keySet());
	}

	/**
	 * 获取所有实体规则Map
	 * 
	 * @return 所有实体规则Map(String ruleName,EntityRule type)
	 */
	public synchronized Map<String, EntityRule> getAllEntityRuleMap() {
		return new TreeMap<String, EntityRule>(_rules);
	}

	/**
	 * 获取所有实体规则
	 * 
	 * @return 所有实体规则Collection<EntityRule>
	 */
	public synchronized Collection<EntityRule> getAllEntityRule() {
		return new ArrayList<EntityRule>(_rules.values());
	}

	/**
	 * 获取一条实体规则
	 * 
	 * @param sName
	 *            实体规则名字
	 * @return 实体规则
	 */
	public synchronized EntityRule getEntityRule(String sName) {
		if (ToolUtilities.isStringEmpty(sName)) {
			return null;
		} else {
			return _rules.get(sName);
		}
	}

	/**
	 * 根据配置的实体规则来计算出时间戳表示的<br/>
	 * <b>指定时间<b/>在各实体规则下的实际值<br/>
	 * 
	 * @param lTime
	 *            系统运行的时间戳
	 * @return Map(String ruleName,String ruleValue)
	 */
	public Map<String, String> buildSampleData(long lTime) {
		Map<String, String> sValue = new TreeMap<String, String>();
		// This method holds no lock, so it iterates a copy taken under the instance lock.
		Collection<EntityRule> allRules = new ArrayList<EntityRule>(getAllEntityRule());
		for (EntityRule rule : allRules) {
			String sName = rule.getName();
			// Rules that are neither date nor enum type get no entry in the result.
			if (rule.isTypeDate()) {
				String sFormat = rule.getValue();
				sValue.put(sName, EntityRule.formatDateTime(sFormat, lTime));
			} else if (rule.isTypeEnum()) {
				List<String> enumList = rule.getEnumValue();
				// Math.random is below 1, so the index runs from 0 to size minus 1; with three
				// values it is 0, 1 or 2. An empty list gives index 0 and no loop pass, so that
				// rule gets no entry.
				int iIdx = (int) (Math.random() * enumList.size());
				for (int i = 0; i < enumList.size(); i++) {
					if (i == iIdx || i == enumList.size()) {
						sValue.put(sName, enumList.get(i));
						break;
					}
				}
			}
		}
		return sValue;
	}

}
