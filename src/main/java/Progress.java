/**
 * The story's progress flags.
 */
final class Progress
{
    final int[] flags = new int[32];
}
