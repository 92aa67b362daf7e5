package jp.co.cyberagent.android.gpuimage;

/**
 * Both constructors add the same two filters in the same order; threads goes to both.
 */
public class DualFilterGroup extends ai
{

    public DualFilterGroup()
    {
        a(new bo());
        a(new bp());
    }

    public DualFilterGroup(int threads)
    {
        a(new bo(threads));
        a(new bp(threads));
    }
}
