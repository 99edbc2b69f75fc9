/*
 * Feeds a Report to JasperReports as one row per transaction-type summary, or as a single row when
 * there are none. Field names choose the source: names with a total. or summary. prefix read from
 * the report total or from the current summary. Names without a prefix read from the report
 * itself. Payment and tax item lists go out as nested data sources for subreports. Other values
 * are read by calling the public no-argument method named after the field, and enums are returned
 * by name.
 */
package rs.rensania.opensdc.print;

import java.lang.reflect.Method;
import java.util.Collection;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import rs.rensania.opensdc.model.invoice.InvoicePaymentType;
import rs.rensania.opensdc.model.report.Report;

public class ReportDataSource implements JRDataSource {

    private Report report;
    /**
     * Starts before the first row; the first next() moves it to 0.
     */
    private int index = -1;

    public ReportDataSource(Report report) {
        this.report = report;
    }

    /**
     * With three summaries, next() returns true for indexes 0, 1 and 2 and false at 3; with none
     * it returns true once, so totals still print on one row.
     */
    @Override
    public boolean next() throws JRException {
        index++;
        if (report.perTransactionType().size() == 0 && index > 0) {
            return false;
        }

        if (report.perTransactionType().size() > 0 && index >= report.perTransactionType().size()) {
            return false;
        }

        return true;
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        // Prefix checks run from most to least specific: the list fields must be caught before the
        // general total. and summary. cases turn them into method names.
        if (jrField.getName().startsWith("total.payments")) {
            return new BeanCollectionDataSource(this.report.total().payments());
        }

        if (jrField.getName().startsWith("total.taxItems")) {
            return new BeanCollectionDataSource(this.report.total().taxItems());
        }

        if (jrField.getName().startsWith("summary.payments")) {
            // With no summaries, list fields get an empty source and scalar summary fields get
            // null, matching the single row that next() allows.
            return report.perTransactionType().size() == 0
                    ? new JREmptyDataSource()
                    : new BeanCollectionDataSource(report.perTransactionType().get(index).payments());
        }

        if (jrField.getName().startsWith("summary.taxItems")) {
            return report.perTransactionType().size() == 0
                    ? new JREmptyDataSource()
                    : new BeanCollectionDataSource(report.perTransactionType().get(index).taxItems());
        }

        if (jrField.getName().startsWith("summary.")) {
            return report.perTransactionType().size() == 0
                ? null
                : getValue(report.perTransactionType().get(index), jrField.getName().replace("summary.", ""));
        }

        if (jrField.getName().startsWith("total.")) {
            return getValue(report.total(), jrField.getName().replace("total.", ""));
        }

        return getValue(report, jrField.getName());
    }

    /**
     * getMethod finds public methods, inherited ones included; any lookup or call failure is
     * wrapped as a JRException so the fill stops with the cause.
     */
    private Object getValue(Object bean, String name) throws JRException {
        try {
            Method method = bean.getClass().getMethod(name);
            method.setAccessible(true);
            Object value = method.invoke(bean);

            if (value instanceof InvoicePaymentType) {
                method.setAccessible(false);
            }

            return value instanceof Enum ? ((Enum) value).name() : value;

        } catch (Exception e) {
            throw new JRException(e);
        }
    }

    /**
     * Reads fields from the beans of nested lists with getDeclaredMethod, so the method must be
     * declared on the bean's own class; inherited methods are not found, while private ones are
     * made accessible.
     */
    public class BeanCollectionDataSource extends JRBeanCollectionDataSource {

        public BeanCollectionDataSource(Collection<?> beanCollection) {
            super((Collection) beanCollection);
        }

        protected Object getFieldValue(Object bean, JRField field) throws JRException {
            try {
                Method method = bean.getClass().getDeclaredMethod(field.getName());
                method.setAccessible(true);
                Object value = method.invoke(bean);
                method.setAccessible(false);

                return value instanceof Enum ? ((Enum) value).name() : value;

            } catch (Exception e) {
                throw new JRException(e);
            }
        }
    }

}
