/*
 * Estimates speed toward a target from successive remaining-distance readings and uses it to
 * predict the time left. recordSample turns each pair of readings into a speed and keeps the last
 * ten positive ones. getMedianSpeed takes their median once more than three exist, and
 * estimateSecondsRemaining divides the latest distance by that median.
 */
package calvovio.app.gears3navigation;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class InstructionTracker {

    public String label;
    /**
     * Holds samples oldest first, never more than ten.
     */
    List<Double> speedSamples = new LinkedList<Double>();

    public double lastDistance = 0;
    public long lastTime = 0;

    public InstructionTracker()
    {
        label = "";
    }

    public void recordSample(long currentTime, double currentDistance)
    {
        // The first reading, or any reading that follows a zero distance, only primes lastTime and
        // lastDistance.
        if(lastTime !=0 && lastDistance!=0) {

            double timeDeltaSec = (double)(currentTime - lastTime)/1000.0;
            double spaceDelta = lastDistance - currentDistance;
            // Example: 500 at 10000 ms, then 450 at 15000 ms, gives 50 / 5 s = 10 per second.
            double speedSample = spaceDelta / timeDeltaSec;
            // Rejects zero or negative time steps and readings where the distance did not shrink.
            if (timeDeltaSec > 0 && speedSample > 0) {
                Log.i("SpeedMonitor:", "new speed:" + speedSample);
                speedSamples.add(speedSample);
                if(speedSamples.size()>10) speedSamples.remove(0);
            }
        }

        lastTime = currentTime;
        lastDistance = currentDistance;
    }

    public double getMedianSpeed(){

        double avgSpeed = 0;
        double medianSpeed = 0;

        synchronized(this)
        {
            if(speedSamples.size()>3)
            {
                double speedsum = 0;
                for (double speed : speedSamples) {
                    Log.i("SpeedMonitor:", "speeds:" + speed);
                    speedsum += speed;
                }

                avgSpeed = speedsum / speedSamples.size();
            }

            // sort a copy so the sample buffer keeps its arrival order
            List<Double> sortedSamples = new ArrayList<Double>(speedSamples);
            Collections.sort(sortedSamples);


            if(sortedSamples.size()>3)
            {
                // With an even count it takes the lower middle value: sorted [2, 4, 6, 8] gives
                // index 1, so 4.
                if (sortedSamples.size() % 2 == 0)
                    medianSpeed = sortedSamples.get(sortedSamples.size() / 2 - 1);
                else
                    medianSpeed = sortedSamples.get(sortedSamples.size() / 2);
            }
        }
        Log.i("SpeedMonitor:", "avgSpeed:" + avgSpeed+" medianSpeed:"+medianSpeed);
        return medianSpeed;
    }

    public double estimateSecondsRemaining(){

        // Returned while no median exists yet, that is, with fewer than four samples.
        double secondsRemaining = 9.99999999E08;

        double medianSpeed = this.getMedianSpeed(); // (m/s)

        // Example: a lastDistance of 450 and a median of 10 give 45 seconds.
        if(medianSpeed>0)
            secondsRemaining = lastDistance/medianSpeed;

        Log.i("SpeedMonitor:", "avgSpeed:" + medianSpeed+ " currentDistanceToTarget:"+ lastDistance+" secondsRemaining:" +secondsRemaining);
        return secondsRemaining;
    }
}
