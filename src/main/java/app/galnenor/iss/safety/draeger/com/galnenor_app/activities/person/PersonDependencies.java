/*
 * Gathers twelve collaborators into one mutable holder: the app object and eleven DAOs for
 * devices, persons, person qualifications, trainings, groups and departments, modules, Ausrueck
 * records and articles, plus BtLaDAO and KklagerDAO. Each private field has its own getter and
 * setter pair that only reads or writes that field. No member depends on another, so the holder
 * can be filled in any order.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDepartmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonGroupDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonQualificationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonTrainingDAO;

public class PersonDependencies
{
    /**
     * Like every field below, defaults to null; a getter called before its setter returns null
     * rather than failing, so the error shows up only where the result is first used.
     */
    private GalnenorApp app;
    private DeviceDAO deviceDAO;
    private PersonQualificationDAO personQualificationDAO;
    private PersonTrainingDAO personTrainingDAO;
    private ModulDAO modulDAO;
    private PersonGroupDAO personGroupDAO;
    private BtLaDAO btLaDAO;
    private AusrueckDAO ausrueckDAO;
    private KklagerDAO kklagerDAO;
    private PersonDAO personDAO;
    private PersonDepartmentDAO personDepartmentDAO;
    private AusrueckArticleDAO ausrueckArticleDAO;

    public GalnenorApp getApp()
    {
        return app;
    }

    /**
     * The parameter shares the field's name, so the this. prefix is what makes the assignment
     * reach the field; without it the field would stay null.
     */
    public void setApp(GalnenorApp app)
    {
        this.app = app;
    }

    public DeviceDAO getDeviceDAO()
    {
        return deviceDAO;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO)
    {
        this.deviceDAO = deviceDAO;
    }

    public PersonQualificationDAO getPersonQualificationDAO()
    {
        return personQualificationDAO;
    }

    public void setPersonQualificationDAO(PersonQualificationDAO personQualificationDAO)
    {
        this.personQualificationDAO = personQualificationDAO;
    }

    public PersonTrainingDAO getPersonTrainingDAO()
    {
        return personTrainingDAO;
    }

    public void setPersonTrainingDAO(PersonTrainingDAO personTrainingDAO)
    {
        this.personTrainingDAO = personTrainingDAO;
    }

    public ModulDAO getModulDAO()
    {
        return modulDAO;
    }

    public void setModulDAO(ModulDAO modulDAO)
    {
        this.modulDAO = modulDAO;
    }

    public PersonGroupDAO getPersonGroupDAO()
    {
        return personGroupDAO;
    }

    public void setPersonGroupDAO(PersonGroupDAO personGroupDAO)
    {
        this.personGroupDAO = personGroupDAO;
    }

    /**
     * Plain pass-through: no getter here copies, wraps or lazily creates its object, so callers
     * share the exact instance last stored.
     */
    public BtLaDAO getBtLaDAO()
    {
        return btLaDAO;
    }

    public void setBtLaDAO(BtLaDAO btLaDAO)
    {
        this.btLaDAO = btLaDAO;
    }

    public AusrueckDAO getAusrueckDAO()
    {
        return ausrueckDAO;
    }

    public void setAusrueckDAO(AusrueckDAO ausrueckDAO)
    {
        this.ausrueckDAO = ausrueckDAO;
    }

    public KklagerDAO getKklagerDAO()
    {
        return kklagerDAO;
    }

    public void setKklagerDAO(KklagerDAO kklagerDAO)
    {
        this.kklagerDAO = kklagerDAO;
    }

    /**
     * Returns whatever the latest setPersonDAO call stored, which is null if null was passed.
     */
    public PersonDAO getPersonDAO()
    {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO)
    {
        this.personDAO = personDAO;
    }

    public PersonDepartmentDAO getPersonDepartmentDAO()
    {
        return personDepartmentDAO;
    }

    public void setPersonDepartmentDAO(PersonDepartmentDAO personDepartmentDAO)
    {
        this.personDepartmentDAO = personDepartmentDAO;
    }

    public AusrueckArticleDAO getAusrueckArticleDAO()
    {
        return ausrueckArticleDAO;
    }

    /**
     * Last of the twelve pairs; a new dependency here needs its own field plus a matching getter
     * and setter, following the same pattern.
     */
    public void setAusrueckArticleDAO(AusrueckArticleDAO ausrueckArticleDAO)
    {
        this.ausrueckArticleDAO = ausrueckArticleDAO;
    }
}
