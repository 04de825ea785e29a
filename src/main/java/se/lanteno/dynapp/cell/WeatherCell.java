package se.lanteno.dynapp.cell;

/**
 * Weather cell.
 */
public interface WeatherCell {

	/**
	 * Set unit for temperature.
	 * @param tempUnits Temperature unit.
	 */
	void setTempUnits(String tempUnits);

}
