/*
 * Checks small rules apart from the screens. It covers how sky lightness varies through the day,
 * and how the fetch tasks of the main activity and the station fragment parse a level answer. It
 * also covers how the premium mask is written and read, how the river view converts between
 * centimetres and pixels, and how the two HTTP clients react to a status other than 200. Private
 * fields and inner classes are reached by reflection, so the parsing can run without a network or
 * a laid-out screen.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.view.ViewGroup;
import com.pelnevik.alturario.model.WheatherDay;
import com.pelnevik.alturario.weather.SkyColor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends StandInTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Looks only at fields declared on the object's own class. A field inherited from a superclass
     * would throw NoSuchFieldException.
     */
    private static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The fetch task of MainActivity or StationFragment (GII1), after its parseJson read the answer. */
    private static Object parsed(Object outer, String json) throws Exception {
        // FetchAlturaTask is a non-static inner class, so its constructor takes the outer instance
        // as its first parameter. For the fragment, sensorName is set so the parse picks that
        // sensor's message key.
        Class<?> task = Class.forName(outer.getClass().getName() + "$FetchAlturaTask");
        var constructor = task.getDeclaredConstructor(outer.getClass());
        constructor.setAccessible(true);
        Object t = constructor.newInstance(outer);
        if (outer instanceof StationFragment) {
            Field sensor = task.getDeclaredField("sensorName");
            sensor.setAccessible(true);
            sensor.set(t, "GII1");
        }
        Method parse = task.getDeclaredMethod("parseJson", String.class);
        parse.setAccessible(true);
        parse.invoke(t, json);
        return t;
    }

    @Test
    public void skyLightnessRisesFromSunriseToMiddayAndFallsToSunset() {
        WheatherDay day = new WheatherDay();
        day.init = 6;
        day.end = 20;
        SkyColor sky = new SkyColor(day);
        // With sunrise at 6 and sunset at 20, midday falls at 13. Lightness is 0 at both ends, 1
        // at midday, and 0.5 halfway through the morning, at 9.5.
        assertEquals(0, sky.LightnessByHour(6), 1e-9);
        assertEquals(0.5, sky.LightnessByHour(9.5), 1e-9);
        assertEquals(1, sky.LightnessByHour(13), 1e-9);
        assertEquals(0, sky.LightnessByHour(20), 1e-9);
    }

    @Test
    public void levelAnswerColumnsAndDates() throws Exception {
        Object[] outers = {Robolectric.buildActivity(MainActivity.class).get(), new StationFragment()};
        String[] messages = {"general", "dique"};
        SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        for (int i = 0; i < 2; i++) {
            // The columns of one "med" row map to level, temperature, humidity, an unchecked
            // value, and then rate. The date and time columns are turned into day-month-year
            // hour:minute, dropping the seconds. The activity takes the general message, while the
            // fragment takes its GII1 message.
            Object t = parsed(outers[i], "{\"med\":[[150,20.5,60,\"2020-03-01\",\"14:05:09\",999,-3.5]],"
                    + "\"msg\":\"general\",\"msg_GII1\":\"dique\",\"msg_AVE1\":\"isidro\"}");
            assertEquals(150, get(t, "altura"));
            assertEquals(20.5, get(t, "temperatura"));
            assertEquals(60.0, get(t, "humedad"));
            assertEquals(-3.5, get(t, "rate"));
            assertEquals("01-03-2020 14:05", get(t, "fecha"));
            assertEquals(messages[i], get(t, "mensaje"));

            // When the date cannot be parsed, the current time is expected instead. Taking the
            // time before and after the parse still passes if a minute boundary falls between
            // them.
            String before = shown.format(new Date());
            Object bad = parsed(outers[i], "{\"med\":[[150,20.5,60,\"ayer\",\"tarde\",999,-3.5]],\"msg\":\"\",\"msg_GII1\":\"\"}");
            String after = shown.format(new Date());
            assertTrue(get(bad, "fecha").equals(before) || get(bad, "fecha").equals(after));
        }
    }

    @Test
    public void premiumMaskIsCumulativeAndOverwritten() {
        assertEquals("1 2 4 0", Estacion.Dique.Value() + " " + Estacion.Tigre.Value() + " " + Estacion.SanIsidro.Value() + " " + Estacion.Null.Value());
        Estacion[] all = {Estacion.Dique, Estacion.Tigre, Estacion.SanIsidro};
        String[] expected = {"true false false", "true true false", "true true true", "false false false"};
        Estacion[] bought = {Estacion.Dique, Estacion.Tigre, Estacion.SanIsidro, Estacion.Null};
        // San Isidro is set first, then Dique. Only Dique reads true afterwards, which shows that
        // each call replaces the mask rather than adding to it. Each station also turns on the
        // stations below it, and Null clears them all.
        MainActivity.setPremium(app, Estacion.SanIsidro);
        for (int i = 0; i < bought.length; i++) {
            MainActivity.setPremium(app, bought[i]);
            StringBuilder got = new StringBuilder();
            for (Estacion e : all) got.append(got.length() > 0 ? " " : "").append(MainActivity.isPremium(app, e));
            assertEquals(bought[i].name(), expected[i], got.toString());
        }
        assertFalse(MainActivity.isPremium(app, Estacion.Null));
    }

    @Test
    public void rioViewConvertsBetweenCmAndPixels() {
        RioView rio = new RioView(app);
        rio.setLayoutParams(new ViewGroup.LayoutParams(100, 0));
        rio.setAltura(100);
        // Before layout the view has no height to scale by, so setting the level leaves the height
        // at 0. After an 800 px layout the same 100 cm becomes 200 px.
        assertEquals(0, rio.getLayoutParams().height);
        rio.layout(0, 0, 100, 800);
        assertEquals(200, rio.getLayoutParams().height);
        assertEquals(200, rio.cmToPixel(100));
        // 201 px maps back to 100 cm, not 101.
        assertEquals(100, rio.pixelToCm(201f));
        assertEquals(600, rio.alturaToY(200));
        rio.setDiferencia(50);
        assertEquals(300, rio.getAlturaPx());
        assertEquals(500, rio.getPosY());
    }

    @Test
    public void httpClientsRefuseAnswersOtherThan200() throws Exception {
        AlturaFetchr fetchr = new AlturaFetchr();
        // For a non-200 answer the byte fetch gives null and the string fetch gives an empty
        // string, while the alarm post throws IOException.
        assertNull(fetchr.getUrlBytes("https://api.example/rio/nada.php"));
        assertEquals("", fetchr.getUrlString("https://api.example/rio/nada.php"));
        assertThrows(IOException.class, () -> new AlarmPost().postUrlString("https://www.river-data.example/rio/nada.php", "i=0"));
    }
}
