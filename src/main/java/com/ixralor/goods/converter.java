/*
 * Formats and converts product measures for display: package sizes from "c"/"v" JSON fields,
 * distances, shelf life given in hours, volume in millilitres and weight in grams. It also
 * converts a value between the base unit and a named unit for an attribute type. expire, vol,
 * weight and getUnit share the thresholds defined below, so getUnit names the unit that the
 * formatters chose for the same value. Formatted numbers pass through updateValue, updatePrice or
 * updatePriceFloat to drop trailing zeros. Unit names come from string resources, so attrConv
 * matches units by comparing localized strings.
 */
package com.ixralor.goods;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONObject;

/**
 * Класс для конвертации различных единиц измерения. <br>
 * , т.е., на пример, из кКал в кДж и т.п.
 * */
public class converter {


	private static double
		s_multDay = 24		// [h]
		, s_multKJ = 0.23999999463558197	// [KCal]
		;

	/**
	 * These use s_multDay, and static fields initialise in textual order, so they must stay after
	 * it: week 168, month 720, year 8640 hours.
	 */
	private static double
		s_multWeek = 7*s_multDay		// [h]
		, s_multMonth = 30*s_multDay	// [h]
		, s_multYear = 12*s_multMonth	// [h]
		;

	private static double
		s_multL = 1000		// [ml]
		, s_multFloz = 29.850746154785156		// [ml]
		;

	private static double
		s_multKg = 1000		// [g]
		, s_multLb = 453.5923767089844		// [g]
		;




	/**
	 * Получить емкость упаковки
	 * @param value - значение
	 * @param unitName - единица измерения, FULL NAME
	 * */
	public static final String price(Object value, String unitName) {
		String result = "";
		if (value != null && util.isStrNotEmpty(unitName)) {
			// The count is divided by 1000 before formatting; for example 2500 gives 2.5 and "2.50
			// unit.", while 150000 gives 150 and "150 unit.".
			float total = Float.valueOf(value.toString()) / 1000f;
			// Totals below 1 after the division leave the empty string.
			if (total >= 1)
				result = (total >= 100)
					? String.format("%d %s.", Math.round(total), unitName )
					: String.format("%.2f %s.", total, unitName);
		}

		return result;
	} // price()

	/**
	 * Получить емкость упаковки
	 * @param contObj - контейнер, JSONObject
	 * @param skipZeros - пропустить числовые значения, равные нулю
	 * */
	public static final String price(JSONObject contObj, boolean skipZeros) {
		String result = null;
		if (contObj != null) {
			// A missing "c" reads as 0. With skipZeros that returns null; without it the int goes
			// to price(Object, String), whose result is not trimmed by updatePrice here.
			int count = (Integer) util.getShitFromJsonObj(contObj, "c", Integer.class, 0);
			if (skipZeros && count <= 0)
				return null;

			String unitName = (String)util.getShitFromJsonObj(contObj, "v", String.class, "");
			result = price(count, unitName);
		}
		return result;
	} // price()

	/**
	 * Получить емкость упаковки
	 * */
	final static String price(JSONObject bins) {
		return price(bins, false);
	} // price()

	/**
	 * Получить ёмкость упаковки, объём или вес, когда значения шар представлен в виде строки
	 * */
	public static final String priceFromString(JSONObject bins, boolean skipZeros) {
		String result = null;
		if (bins != null) {
			// "c" is read as a string; text that Float.parseFloat cannot read throws.
			float count = Float.parseFloat( util.getStringFromShit(bins, "c") );
			if (skipZeros && 0 >= count)
				return null;

			String unitName = (String)util.getShitFromJsonObj(bins, "v", String.class, "");
			result = price(count, unitName);
		}

		// A null result passes through updatePrice unchanged.
		result = updatePrice(result);
		return result;
	} // price()



	public static String updatePrice(String str) {
		// ",00" is checked before ".00" because locale formatting may use a comma. An occurrence
		// not followed by a digit is removed, so "2.00 kg." becomes "2 kg.".
		if (str != null)
			if (str.indexOf(",00") != -1)
				str = str.replaceAll(",00(?!\\d)", "");
			else if (str.indexOf(".00") != -1)
				str = str.replaceAll("\\.00(?!\\d)", "");

		return str;
	} // updatePrice()

	/**
	 * Like updatePrice but removes a whole run of zeros: "3.000 kg." becomes "3 kg.", while "3.05"
	 * stays because a digit follows the zero.
	 */
	public static String updatePriceFloat(String str) {
		if (str != null)
			if (str.indexOf(",0") != -1)
				str = str.replaceAll(",0+(?!\\d)", "");
			else if (str.indexOf(".0") != -1)
				str = str.replaceAll("\\.0+(?!\\d)", "");

		return str;
	} // updatePriceFloat()



	public static String dist(Context ctx, double dist) {
		String result = "";
		if (ctx != null) {
			// Values above 1000 are shown in km rounded to whole units, so 1500 gives "2"; exactly
			// 1000 stays in metres.
			if (dist > 1000)
				result = updateValue( String.format("%.0f", dist/1000) ) + " " + ctx.getResources().getString(R.string.km);
			else
				result = updateValue( String.format("%.0f", dist) ) + " " + ctx.getResources().getString(R.string.m);
		}
		return result;
	} // dist()


	/**
	 *  Преобразовать из количество часов в дни/месяцы/годы
	 * */
	public static String expire(Context ctx, double hours) {
		String result = "";
		if (ctx != null) {
			// Picks the largest unit the hours exceed; for example 1000 hours is over 720, giving
			// 1000/720 = 1.388, rounded to one decimal 1.4, shown as "1.4" with months.
			if (hours > s_multYear) {
				double val = Math.round(hours / s_multYear * 10) / 10.0;
				// The plural form uses the truncated value, so 1.4 selects the form for 1.
				result = updateValue(String.valueOf(val)) + " " + ctx.getResources().getQuantityString(R.plurals.years, (int) val);
			} else if (hours > s_multMonth) {
				double val = Math.round(hours / s_multMonth * 10) / 10.0;
				result = updateValue(String.valueOf(val)) + " " + ctx.getResources().getQuantityString(R.plurals.months, (int) val);
			} else if (hours > s_multWeek) {
				double val = Math.round(hours / s_multWeek * 10) / 10.0;
				result = updateValue(String.valueOf(val)) + " " + ctx.getResources().getQuantityString(R.plurals.weeks, (int) val);
			} else if (hours > s_multDay) {
				double val = Math.round(hours / s_multDay * 10) / 10.0;
				result = updateValue(String.valueOf(val)) + " " + ctx.getResources().getQuantityString(R.plurals.days, (int) val);
			} else {
				double val = Math.round(hours * 10) / 10.0;
				result = updateValue(String.valueOf(val)) + " " + ctx.getResources().getQuantityString(R.plurals.hours, (int) val);
			}
		}
		return result;
	} // expire()

	public static String vol(Context ctx, double amount) {
		String result = "";
		if (ctx != null) {
			// 1500 gives "1.5" litres and 2000 gives "2.0" trimmed to "2"; exactly 1000 stays
			// "1000" in millilitres.
			if (amount > s_multL)
				result = updateValue(String.format("%.1f", amount / s_multL) ) + " " + ctx.getResources().getString(R.string.attrVolL);
			else
				result = updateValue(String.format("%.1f", amount)) + " " + ctx.getResources().getString(R.string.attrVolMl);
		}
		return result;
	} // vol()

	/**
	 * Uses the first comma, or the first dot when there is no comma, and cuts off the fraction
	 * when it is all zeros: "2.0" becomes "2", "2.50" stays. The input must not be null.
	 */
	public static String updateValue(String str) {
		int dotIdx = str.indexOf(",");
		if (dotIdx == -1)
			dotIdx = str.indexOf(".");

		int count = str.length();
		if (dotIdx != -1) {
			boolean allZeros = true;
			for (int i = dotIdx+1; i < count; i++) {
				if ( str.charAt(i) != '0' ) {
					allZeros = false;
					break;
				}
			}
			if ( allZeros )
				str = str.substring(0, dotIdx);
		}

		return str;
	} // updateValue()

	/**
	 * Same scaling as vol; with addUnit false only the number is returned.
	 */
	public static String weight(Context ctx, double amount, boolean addUnit) {
		String result = "";
		if (ctx != null) {
			if (amount > s_multKg) {
				result = updateValue(String.format("%.1f", amount / s_multKg));
				if (addUnit)
					result += " " + ctx.getResources().getString(R.string.attrWeightKg);
			} else {
				result = updateValue(String.format("%.1f", amount));
				if (addUnit)
					result += " " + ctx.getResources().getString(R.string.attrWeightG);
			}
		}
		return result;
	} // weight()

	/**
	 * Chooses the unit by the same thresholds as expire, vol and weight, reading only values[0].
	 * An empty value gives the smallest unit. ENER always gives kcal, because toString shows
	 * energy unscaled. Other or null types give null.
	 */
	public static String getUnit(Context context, container.attribute attribute) {
		protocol.attrType type = attribute.getType();
		String value = (attribute.getValues() != null) ? attribute.getValues()[0] : null;

		String result = null;
		if (protocol.attrType.ENER == type)
			result = context.getString( R.string.attrEnerKCal );
		else if (protocol.attrType.EXPR == type) {
			if (util.isStrNotEmpty(value)) {
				double number = Double.valueOf( value );

				if (number > s_multYear)
					result = context.getString( R.string.attrExprYear );
				else if (number > s_multMonth)
					result = context.getString( R.string.attrExprMonth );
				else if (number > s_multWeek)
					result = context.getString( R.string.attrExprWeek );
				else if (number > s_multDay)
					result = context.getString( R.string.attrExprDay );
				else
					result = context.getString( R.string.attrExprHour );
			} else
				result = context.getString( R.string.attrExprHour );
		} else if (protocol.attrType.VOL == type) {
			if (util.isStrNotEmpty(value)) {
				double number = Double.valueOf( value );
				if ( number > s_multL)
					result = context.getString( R.string.attrVolL );
				else
					result = context.getString( R.string.attrVolMl );

			} else
				result = context.getString( R.string.attrVolMl );
		} else if (protocol.attrType.WEIGHT == type) {
			if (util.isStrNotEmpty(value)) {
				double number = Double.valueOf( value );
				if ( number > s_multKg)
					result = context.getString( R.string.attrWeightKg );
				else
					result = context.getString( R.string.attrWeightG );
			} else
				result = context.getString( R.string.attrWeightG );
		}

		return result;
	} // getUnit()


	/**
	 * Конвертировать по типу аттрибута
	 * @param value - значение
	 * @param type - тип
	 * @param unit - единица измерения
	 * */
	public static double attrConv(Context context, double value, protocol.attrType type, String unit, boolean fromBase) {
		// Returns 0 when unit is empty, context is null, or unit is not recognised for the type,
		// which is logged. With fromBase true the value is multiplied by the named unit's factor,
		// otherwise divided; the base unit returns the value as is. For example VOL, litres, 2,
		// fromBase gives 2000.
		double result = 0;
		if (util.isStrNotEmpty(unit)) {
			if (context != null) {
				Resources res = context.getResources();
				boolean wrong = false;

				switch ( type ) {
					case ENER: {
						String KJ = res.getString(R.string.attrEnerKJ);
						String KCal = res.getString(R.string.attrEnerKCal);
						// преобразование кДж -> кКал
						if (KJ.equals(unit)) {
							if ( fromBase )
								value *= s_multKJ;	// из кДж в кКал
							else
								value /= s_multKJ;	// из кКал в кДж
							result = value;
						} else if ( KCal.equals(unit) ) {
							result = value;
						} else {
							wrong = true;
						}
					}
					break;
					case VOL: {
						String ml = res.getString(R.string.attrVolMl), l = res.getString(R.string.attrVolL), floz = res.getString(R.string.attrVolFloz);
						// преобразование л
						if ( l.equals(unit) ) {
							if ( fromBase )
								value *= s_multL;
							else
								value /= s_multL;
							result = value;
						} else if ( floz.equals(unit) ) {
							if ( fromBase )
								value *= s_multFloz;
							else
								value /= s_multFloz;
							result = value;
						} else if ( ml.equals(unit) ) {
							result = value;
						} else wrong = true;
					}
					break;
					case WEIGHT: {
						String g = res.getString(R.string.attrWeightG), kg = res.getString(R.string.attrWeightKg), lb = res.getString(R.string.attrWeightLb);
						// преобразование кг
						if ( kg.equals(unit) ) {
							if ( fromBase )
								value *= s_multKg;
							else
								value /= s_multKg;
							result = value;
						} else if ( lb.equals(unit) ) {
							if ( fromBase )
								value *= s_multLb;
							else
								value /= s_multLb;
							result = value;
						} else if ( g.equals(unit) ) {
							result = value;
						} else wrong = true;
					}
					break;
					case EXPR: {
						String hour = res.getString(R.string.attrExprHour), day = res.getString(R.string.attrExprDay), week = res.getString(R.string.attrExprWeek), month = res.getString(R.string.attrExprMonth), year = res.getString(R.string.attrExprYear);
						// For example 2 weeks with fromBase gives 2 * 168 = 336 hours, and 336
						// without fromBase gives 2 back.
						if (day.equals(unit)) {
							if (fromBase)
								value *= s_multDay;
							else
								value /= s_multDay;
							result = value;
						} else if ( week.equals(unit) ) {
							if ( fromBase )
								value *= s_multWeek;
							else
								value /= s_multWeek;
							result = value;
						} else if ( month.equals(unit) ) {
							if ( fromBase )
								value *= s_multMonth;
							else
								value /= s_multMonth;
							result = value;
						} else if ( year.equals(unit) ) {
							if ( fromBase )
								value *= s_multYear;
							else
								value /= s_multYear;
							result = value;
						} else if ( hour.equals(unit) ) {
							result = value;
						} else wrong = true;
					}
					break;
				}

				// Logging reads type.str, so the message names the type by its protocol string.
				if (wrong)
					logger.e(1, String.format("Wrong conversion unit: %s (type=%s)", unit, type.str));
			}
		}
		return result;
	}



} // converter
