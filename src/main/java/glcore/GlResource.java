package glcore;

/** A resource that lives in a GL context. */
public abstract class GlResource {
}
