/*
 * Collects ten collaborators into one mutable holder: nine DAOs (Modul, Art, Typ, PrsSet, MatSet,
 * PrsWart, BmStoSoll, BtLa, Kklager) and a SetUtils. Unlike the operation and person holders, it
 * carries no app object. Each field is reached only through its own getter and setter, and none of
 * them touches another field.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components.inventory_place_component;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;

public class InventoryPlaceDependencies
{
    /**
     * The field is spelled moduldao while its accessors use ModulDAO, so a search for a modulDAO
     * field finds nothing; go through getModulDAO and setModulDAO.
     */
    private ModulDAO moduldao;
    private ArtDAO artDAO;
    private TypDAO typDAO;
    private PrsSetDAO prsSetDAO;
    private MatSetDAO matSetDAO;
    private PrsWartDAO prsWartDAO;
    private SetUtils setUtils;
    private BmStoSollDAO bmStoSollDAO;
    private BtLaDAO btLaDAO;
    private KklagerDAO kklagerDAO;

    public ModulDAO getModulDAO()
    {
        return moduldao;
    }

    /**
     * The parameter, also named moduldao, hides the field; without the this. prefix the value
     * would be discarded and getModulDAO would keep returning null.
     */
    public void setModulDAO(ModulDAO moduldao)
    {
        this.moduldao = moduldao;
    }

    public ArtDAO getArtDAO()
    {
        return artDAO;
    }

    public void setArtDAO(ArtDAO artDAO)
    {
        this.artDAO = artDAO;
    }

    public TypDAO getTypDAO()
    {
        return typDAO;
    }

    public void setTypDAO(TypDAO typDAO)
    {
        this.typDAO = typDAO;
    }

    public PrsSetDAO getPrsSetDAO()
    {
        return prsSetDAO;
    }

    public void setPrsSetDAO(PrsSetDAO prsSetDAO)
    {
        this.prsSetDAO = prsSetDAO;
    }

    public MatSetDAO getMatSetDAO()
    {
        return matSetDAO;
    }

    public void setMatSetDAO(MatSetDAO matSetDAO)
    {
        this.matSetDAO = matSetDAO;
    }

    public PrsWartDAO getPrsWartDAO()
    {
        return prsWartDAO;
    }

    public void setPrsWartDAO(PrsWartDAO prsWartDAO)
    {
        this.prsWartDAO = prsWartDAO;
    }

    public SetUtils getSetUtils()
    {
        return setUtils;
    }

    public void setSetUtils(SetUtils setUtils)
    {
        this.setUtils = setUtils;
    }

    /**
     * Like every getter here, returns the stored reference as it is, which is null until the
     * setter has run.
     */
    public BmStoSollDAO getBmStoSollDAO()
    {
        return bmStoSollDAO;
    }

    public void setBmStoSollDAO(BmStoSollDAO bmStoSollDAO)
    {
        this.bmStoSollDAO = bmStoSollDAO;
    }

    public BtLaDAO getBtLaDAO()
    {
        return btLaDAO;
    }

    public void setBtLaDAO(BtLaDAO btLaDAO)
    {
        this.btLaDAO = btLaDAO;
    }

    public KklagerDAO getKklagerDAO()
    {
        return kklagerDAO;
    }

    /**
     * Setters can run in any order and repeat; each call overwrites the previous value, null
     * included.
     */
    public void setKklagerDAO(KklagerDAO kklagerDAO)
    {
        this.kklagerDAO = kklagerDAO;
    }
}
