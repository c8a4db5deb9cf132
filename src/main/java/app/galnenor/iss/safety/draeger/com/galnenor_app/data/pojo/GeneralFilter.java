/*
 * Contract for a filter over a location hierarchy of seven levels, Place1 to Place7, with a
 * setter, an object getter and a name getter per level.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;

public interface GeneralFilter {


    /**
     * The name getters stand apart from the object getters, so an implementation can give text for
     * a level whose object getter returns null, as IntervalsFilter does for an entry whose lfdNr
     * is not positive.
     */
    String getPlace1Name();

    String getPlace2Name();

    String getPlace3Name();

    String getPlace4Name();

    String getPlace5Name();

    String getPlace6Name();

    String getPlace7Name();

    void setPlace1(Place1 place);

    void setPlace2(Place2 place);

    void setPlace3(Place3 place);

    void setPlace4(Place4 place);

    void setPlace5(Place5 place);

    void setPlace6(Place6 place);

    void setPlace7(Place7 place);

    Place1 getPlace1();

    Place2 getPlace2();

    Place3 getPlace3();

    Place4 getPlace4();

    Place5 getPlace5();

    Place6 getPlace6();

    Place7 getPlace7();
}
