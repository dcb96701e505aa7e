/*
 * Abstract base that implements u3_2 and adds no members.
 */
package app.service2;

import h4.u3_2;

public abstract class AbstractService implements u3_2 {

}
