package com.torvibex.toolx.math;

import com.torvibex.tool.message.Message;

////////////////////////////////////////////////////////////////////////////////
//
// interpolation
//
////////////////////////////////////////////////////////////////////////////////


public class Interpolation {


/////////////////////////////////////////////////////////////////////
// interface: function
/////////////////////////////////////////////////////////////////////


public interface Function {

	/**
	 * Returns function value at some location
	 *
	 * @param value Location
	 * @return Value
	 */
	public double getFunctionValue(double value);

}
// Interface: Function


/////////////////////////////////////////////////////////////////////
// data
/////////////////////////////////////////////////////////////////////


	/**
	 * Logging
	 */
	private static boolean logging = true;


//////////////////////////////////////////////////////////////////////////////////////
// methods
//////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Finds minimum of function in some interval using Brent's algorithm
	 *
	 * @param function Function
	 * @param a Interval
	 * @param b Interval
	 * @param min Initial guess
	 * @param tolerance Tolerance
	 * @return Location of the minimum
	 * @exception RuntimeException Thrown if error occours
	 */
	public static double findMinimum(Function function, double a, double b, double min, double tolerance) {
		// Init
		int i;
		double low,high,e,xm,p,q,r,etemp,d,u,v,w,x,fu,fv,fw,fx,tol1,tol2;
		// The interval ends may be given in either order.
		low = Math.min(a, b);
		high = Math.max(a, b);
		x = w = v = min;
		// x is the best point found, w the second best and v the previous w; the guess is not
		// checked against the interval.
		fx = fw = fv = function.getFunctionValue(min);
		e = d = 0.0;
		// Debug
		if (logging) { Message.print("Interpolation", "Finding minimum"); }
		if (logging) { Message.print("Interpolation", "Initial value "+fx); }
		// Iteration
		i = 0;
		while (true) {
			// Control
			i++;
			if (logging) { Message.print("Interpolation", "Iteration "+i); }
			// More than 100 iterations end the search with an exception.
			if (i > 100) { throw(new RuntimeException("Interpolation : Unable to find minimum after 100 iterations")); }
			// Init
			xm = (low+high)*0.5;
			// The tolerance is relative to x plus a small absolute part, so a minimum at zero
			// still ends the search.
			tol1 = tolerance*Math.abs(x)+1.0e-10;
			tol2 = tol1*2.0;
			// Done ?
			if (Math.abs(x-xm) <= (tol2-0.5*(high-low))) {
				if (logging) { Message.print("Interpolation", "Found solution "+x); }
				return(x);
			}
			// New golden step
			if (Math.abs(e) > tol1) {
				// Interpolation
				r = (x-w)*(fx-fv);
				q = (x-v)*(fx-fw);
				p = ((x-v)*q)-((x-w)*r);
				q = 2.0*(q-r);
				// Sign
				if (q > 0.0) {
					p = -p;
				}
				q = Math.abs(q);
				// Compute
				etemp = e;
				e = d;
				// The parabolic step is refused when it is not less than half the step before last
				// or would leave the interval.
				if ((Math.abs(p) >= Math.abs(q*0.5*etemp)) || (p <= (q*(low-x))) || (p >= (q*(high-x)))) {
					// Avoid/reject interpolation
					e = x >= xm ? low-x : high-x;
					// 0.381966 is the golden section fraction (3 - sqrt 5) / 2 of the larger part.
					d = e*0.381966;
				} else {
					// Interpolation
					d = p/q;
					u = x+d;
					// Keeps the new point at least tol2 away from the interval ends.
					if (((u-low) < tol2) || ((high-u) < tol2)) {
						d = xm-x>0.0 ? Math.abs(tol1) : -Math.abs(tol1);
					}
				}
			}
			else
			{
				// Avoid/reject interpolation step, golden step instead
				e = x >= xm ? low-x : high-x;
				d = e*0.381966;
			}
			// New arguments
			u = Math.abs(d) >= tol1 ? x+d : x+(d>0.0 ? Math.abs(tol1) : -Math.abs(tol1));
			fu = function.getFunctionValue(u);
			if (logging) { Message.print("Interpolation", "Value "+fu+" at "+u); }
			// Replace ?
			if (fu <= fx) {
				// The interval shrinks to the side of x that still holds the better point.
				if (u >= x) {
					low = x;
				} else {
					high = x;
				}
				v = w;
				w = x;
				x = u;
				fv = fw;
				fw = fx;
				fx = fu;
			} else {
				if (u < x) {
					low = u;
				} else {
					high = u;
				}
				if ((fu <= fw) || (w == x)) { 
					v = w;
					w = u;
					fv = fw;
					fw = fu;
				} else {
					if ((fu <= fv) || (v == x) || (v == w)) {
						v = u;
						fv = fu;
					}
				}
			}
		}
	}


}
// class: Interpolation
