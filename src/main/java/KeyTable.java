/**
 * Shares one constant array of four integer codes through this interface.
 */
interface KeyTable
{
    int[] codes = new int[]{ 33, 123, 111, 68 };
}
