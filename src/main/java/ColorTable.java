/**
 * Shares one constant array of thirteen ascending integer values through this interface.
 */
interface ColorTable 
{
    int[] palette = new int[]{
        2116984,
        2314363,
        2643070,
        2906498,
        3300999,
        3695500,
        4024720,
        4419477,
        4879771,
        5340065,
        5734822,
        6129579,
        6524336
    };
}
