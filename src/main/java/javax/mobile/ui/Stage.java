package javax.mobile.ui;

/** The stage every Screen holds; it carries nothing yet. */
public class Stage
{
}
