/*
 * CPU usage split by state, with total and idle.
 */
package valvadex.oshi;

public class Cpu {
	public float total;
	public float sys;
	public float user;
	public float wait;
	public float irq;
	public float nice;
	public float stolen;
	public float idle;
}
