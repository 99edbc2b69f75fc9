/*
 * A JasperReports bean data source that resolves each report field by calling a no-argument method
 * named exactly after the field, which suits record-style accessors instead of getX getters.
 */
package rs.rensania.sdcagent.util;

import java.lang.reflect.Method;
import java.util.Collection;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class BeanCollectionDataSource extends JRBeanCollectionDataSource {

	public BeanCollectionDataSource(Collection<?> beanCollection) {
		super(beanCollection);
	}

	@Override
	protected Object getFieldValue(Object bean, JRField field) throws JRException {
		try {
			// getDeclaredMethod finds only methods declared on the bean's own class, not inherited
			// ones; a missing method or failed call is wrapped in JRException.
			Method method = bean.getClass().getDeclaredMethod(field.getName());
			method.setAccessible(true);
			Object value = method.invoke(bean);
			method.setAccessible(false);
			return value;
		} catch (Exception e) {
			throw new JRException(e);
		}
	}

}
