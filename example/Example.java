import com.bralelor.plugin.vsphere.VsphereCloudprovider;
import com.bralelor.sdk.PluginException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the platform's part: creates the provider and calls the public method named by the first
 * argument with the request in the second (a JSON file, or the JSON itself), or with none when the
 * method is named alone; SDK-typed requests are built from that JSON. allocateResource and
 * getVmF2CDisks take a third argument (the type, or whether to include the folder). Prints the
 * result as JSON, or the error's message.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String request = args.length < 2 ? null : Files.exists(Paths.get(args[1])) ? new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8") : args[1];
        int arity = args.length - 1;
        for (Method method : VsphereCloudprovider.class.getMethods()) {
            if (!method.getName().equals(args[0]) || method.getParameterCount() != arity) {
                continue;
            }
            Class<?> type = arity == 0 ? null : method.getParameterTypes()[0];
            Object first = type == null || type == String.class ? request : new Gson().fromJson(request, type);
            Object[] params = arity == 0 ? new Object[0] : arity == 1 ? new Object[]{first}
                    : new Object[]{first, method.getParameterTypes()[1] == boolean.class ? (Object) Boolean.parseBoolean(args[2]) : args[2]};
            try {
                Object result = method.invoke(new VsphereCloudprovider(), params);
                System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(result));
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof PluginException)) {
                    throw e;
                }
                System.out.println(e.getCause().getMessage());
                System.exit(1);
            }
            return;
        }
        System.out.println("No such method: " + args[0]);
        System.exit(2);
    }
}
