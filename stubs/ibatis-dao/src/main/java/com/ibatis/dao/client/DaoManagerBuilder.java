// Stand-in for the iBATIS DAO framework's com.ibatis.dao.client.DaoManagerBuilder: reads dao.xml
// (<daoConfig><context><transactionManager type="SQLMAP"><property name="SqlMapConfigResource" value="..."/>
// </transactionManager><dao interface="..." implementation="..."/>...</context></daoConfig>), replaces
// ${name} with the given properties, and builds the sql-map client with ibatis-sqlmap.
package com.ibatis.dao.client;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.Reader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DaoManagerBuilder {

	public static DaoManager buildDaoManager(Reader reader, Properties props) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new java.io.StringReader("")));
			Document doc = builder.parse(new InputSource(reader));

			String sqlMapConfig = null;
			NodeList properties = doc.getElementsByTagName("property");
			for (int i = 0; i < properties.getLength(); i++) {
				Element p = (Element) properties.item(i);
				// Only the SqlMapConfigResource property is read, from any element of the file,
				// and the last one wins. The transactionManager type is never looked at, whereas
				// the framework chooses its transaction manager by that type.
				if ("SqlMapConfigResource".equals(p.getAttribute("name")))
					sqlMapConfig = resolve(p.getAttribute("value"), props);
			}
			if (sqlMapConfig == null)
				throw new DaoException("dao.xml names no SqlMapConfigResource");
			SqlMapClient client = SqlMapClientBuilder.buildSqlMapClient(Resources.getResourceAsReader(sqlMapConfig), props);

			DaoManager manager = new DaoManager(client);
			NodeList daos = doc.getElementsByTagName("dao");
			for (int i = 0; i < daos.getLength(); i++) {
				Element d = (Element) daos.item(i);
				Class<?> iface = Resources.classForName(resolve(d.getAttribute("interface"), props));
				Class<?> impl = Resources.classForName(resolve(d.getAttribute("implementation"), props));
				manager.addDao(iface, (Dao) impl.getConstructor(DaoManager.class).newInstance(manager));
			}
			return manager;
		} catch (DaoException e) {
			throw e;
		} catch (Exception e) {
			throw new DaoException("Could not build the DaoManager: " + e, e);
		}
	}

	private static String resolve(String value, Properties props) {
		StringBuilder out = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = value.indexOf("${", pos)) >= 0) {
			int end = value.indexOf('}', start);
			if (end < 0)
				break;
			String key = value.substring(start + 2, end);
			out.append(value, pos, start).append(props != null && props.getProperty(key) != null ? props.getProperty(key) : value.substring(start, end + 1));
			pos = end + 1;
		}
		return out.append(value.substring(pos)).toString();
	}
}
