/*
 * Empty abstract base type whose only member is a protected no-argument constructor.
 */
package unnamed;

public abstract class AbstractBase
{
   protected AbstractBase() {}
}
