/*
 * Applies schema changes for one old database version, using steps read from the upgrade_database
 * raw XML resource. Under the version element whose name matches the old version, it creates
 * tables, then drops and recreates tables, then runs ALTER TABLE statements built by
 * AlterStatement. Each step goes through DatabaseHelper.getInstance(). XmlUtils does the parsing
 * and XPath lookups, and table entries name model classes that are loaded with Class.forName.
 */
package unnamed;

import android.text.TextUtils;

import com.evlaria.home.R;
import com.evlaria.home.core.HomeApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatabaseUpgrader {
    public static void upgrade(int fromVersion) throws ClassNotFoundException, SQLException {

        XPath xPath = XPathFactory.newInstance().newXPath();
        String xmlUrl = readRawResource(R.raw.upgrade_database);
        Document document = XmlUtils.parse(xmlUrl);

        String version = String.valueOf(fromVersion);
        // The version is inserted unquoted, so XPath compares @name as a number; e.g. fromVersion
        // 5 matches version name="5".
        String createTablePath = "/old_versions/version[@name=" + version + "]/create/table";
        String resetTablePath = "/old_versions/version[@name=" + version + "]/reset/table";
        String alterPath = "/old_versions/version[@name=" + version + "]/alter";

        DatabaseHelper helper = DatabaseHelper.getInstance();

        // do create table first.
        for (String className : extractTexts(XmlUtils.queryElements(document, xPath, createTablePath))) {
            // A class name that cannot be loaded throws ClassNotFoundException, which ends the
            // whole upgrade before any later steps run.
            helper.createTable(Class.forName(className));
        }

        // do reset table .
        for (String className : extractTexts(XmlUtils.queryElements(document, xPath, resetTablePath))) {
            // Recreating drops the table, so its rows are lost.
            helper.recreateTable(Class.forName(className));
        }

        // do alter table
        for (Element element : XmlUtils.queryElements(document, xPath, alterPath)) {
            AlterStatement statement = new AlterStatement(element);
            // Statements are skipped when the table name could not be resolved from the class.
            if (statement.isValid()) {
                for (String statementString : statement.statements) {
                    helper.executeRawSql(Class.forName(statement.className), statementString);
                }
            }
        }
    }

    private static List<String> extractTexts(final List<Element> elements) {
        // A null list gives an empty result.
        int total = (elements != null) ? elements.size() : 0;

        List<String> result = new ArrayList<String>();
        if (total > 0) {
            for (Element elem : elements) {
                result.add(XmlUtils.getText(elem));
            }
        }

        return result;
    }


    /**
     * Reads the whole resource until end of stream and decodes it with the default
     * charset. Returns null if reading fails.
     */
    private static String readRawResource(int id) {
        String contents = null;
        InputStream is = null;
        try {
            is = HomeApplication.getAppContext().getResources().openRawResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            contents = new String(out.toByteArray());

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return contents;
    }


    // package private
    static class AlterStatement {
        private List<String> statements = new ArrayList<String>();
        /**
         * Both names are null when the element is null or the class cannot be loaded.
         */
        private String tableName;
        private String className;

        public AlterStatement(Element rootElement) {
            if (rootElement != null) {
                // The table child holds a model class name, not a table name; the SQL table name
                // is derived from it.
                className = XmlUtils.getChildText(rootElement, "table");
                try {
                    tableName = DatabaseConfigUtil.getTableName(Class.forName(className));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    tableName = null;
                }
                // Each add_column element becomes one statement. Example: column_name "age" and
                // column_type "INTEGER" give "ALTER TABLE `<table>` ADD COLUMN age INTEGER;".
                for (Element columnElem : XmlUtils.getElementsByTag(rootElement, "add_column")) {
                    String alterStm = String.format("ALTER TABLE `%s` ADD COLUMN %s %s;", tableName,
                            XmlUtils.getText(XmlUtils.firstElement(columnElem, "column_name")),
                            XmlUtils.getText(XmlUtils.firstElement(columnElem, "column_type")));
                    statements.add(alterStm);
                }
            }
        }

        public boolean isValid() {
            // Both the class name and the resolved table name must be non-empty.
            return !TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(className);
        }
    }
}
