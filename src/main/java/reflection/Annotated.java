/*
 * Lets a reflected element expose the annotations attached to it as a list.
 */
package reflection;

import java.lang.annotation.Annotation;
import java.util.List;

public interface Annotated {

    List<Annotation> getAnnotations();
}
