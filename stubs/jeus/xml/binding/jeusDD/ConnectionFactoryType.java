/*
 * Stand-in for one connection factory of the application server's JMS engine: its type (queue or topic),
 * its name and its optional export name, given as the fields type, name[, exportName].
 */
package jeus.xml.binding.jeusDD;

public class ConnectionFactoryType {

    public enum Type {
        QUEUE, TOPIC;

        public String value() {
            return name().toLowerCase();
        }
    }

    private final Type type;
    private final String name;
    private final String exportName;

    ConnectionFactoryType(String[] fields) {
        type = Type.valueOf(fields[0].toUpperCase());
        name = fields[1];
        exportName = (fields.length > 2) ? fields[2] : null;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isSetExportName() {
        return exportName != null;
    }

    public String getExportName() {
        return exportName;
    }
}
