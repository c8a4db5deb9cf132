/*
 * Recalculates maintenance schedule entries after a test, then persists them per device.
 * updatePrpWarts applies the plan intervals (found by test plan and maintenance id) to each
 * planned entry. The unit decides the path: days or months advance the next date, and a counting
 * unit bumps use counters instead. updatePrpWartsForNonfunctionalTest instead restores the stored
 * last and next values. updatePrsWarts runs after either of these and copies the computed values
 * into the device's PrsWart record, inserting or updating it. The three DAOs are the only state
 * the methods share.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrpWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrvWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrvWart;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestHelper.class);
    private final PrvWartDAO prvWartDAO;
    private final PrsWartDAO prswartDAO;
    private final PrpWartDAO prpWartDAO;

    /**
     * Builds all three DAOs from the application object.
     */
    public TestHelper(GalnenorApp app) {
        this.prvWartDAO = new PrvWartDAO(app);
        this.prswartDAO = new PrsWartDAO(app);
        this.prpWartDAO = new PrpWartDAO(app);
    }

    /**
     * Takes ready-made DAOs instead of building them from the application.
     */
    public TestHelper(PrvWartDAO prvWartDAO, PrsWartDAO prswartDAO, PrpWartDAO prpWartDAO) {
        this.prvWartDAO = prvWartDAO;
        this.prswartDAO = prswartDAO;
        this.prpWartDAO = prpWartDAO;
    }

    public List<PrpWart> loadPrpWarts(Device device) {
        return this.prpWartDAO.loadPrpWarts(device);
    }

    public void insertPrpWarts(List<PrpWart> prpWarts) {
        for (PrpWart prpWart : prpWarts) {
            this.prpWartDAO.insert(prpWart);
        }
    }

    /**
     * When several PrvWart rows match one entry, each row is applied in turn, so the last one's
     * values win. The test id is set even when no row matched.
     */
    public void updatePrpWarts(List<PrpWart> wartsForPlanning, Device device, int testId, int testplanId, String date, String kmStand, Double betrH) {
        for (PrpWart prpWart : wartsForPlanning) {
            List<PrvWart> prvWarts = this.prvWartDAO.findByPrufanlassAndPrWart(testplanId, prpWart.getPrWartId());
            for (PrvWart prvWart : prvWarts) {
                // The unit is copied before increaseNextIntervalDate runs, so that method branches
                // on the plan's unit, not the entry's old one.
                prpWart.setEinheit(prvWart.getEinheit());
                prpWart.setLetzte(date);
                increaseNextIntervalDate(date, prpWart, prvWart);
                // Example: kmStand "12000" and a km interval of 5000 give last 12000 and next
                // 17000. If kmStand does not parse, the error is logged and both km fields keep
                // their previous values.
                if (device.getModul().isWithKm() && prvWart.getKmInt() != 0) {
                    try {
                        int kmStandInt = Integer.parseInt(kmStand);
                        prpWart.setLetzteKm(kmStandInt);
                        prpWart.setNaechstKm(kmStandInt + prvWart.getKmInt());
                    } catch (NumberFormatException numberFormatException) {
                        LOGGER.error("NumberFormatException", numberFormatException);
                    }
                }
                if (prvWart.getBetrHInt() != 0) {
                    // A null operating-hours reading leaves the hour fields as they were, even
                    // when the plan has an hour interval.
                    if (betrH != null) {
                        prpWart.setLetzteH(betrH);
                        prpWart.setNaechstH(betrH + prvWart.getBetrHInt());
                    }
                }
                prpWart.setChangedByPrufanlass(true);
            }

            prpWart.setPrPrufId(testId);
        }

    }

    /**
     * Unit 1 adds the interval as months and unit 0 adds it as days. Unit 2 updates counters only.
     * Any other unit adds nothing, so the next date is just the base date passed through
     * DateUtils.increaseDate.
     */
    private void increaseNextIntervalDate(String date, PrpWart prpWart, PrvWart prvWart) {
        int month = 0;
        int day = 0;
        if (prpWart.getEinheit() == 1) {
            month = prvWart.getInterval();
        } else if (prpWart.getEinheit() == 0) {
            day = prvWart.getInterval();
        } else if (prpWart.getEinheit() == 2) {
            this.setCountIntervals(prpWart, prvWart);
        }
        if (prpWart.getEinheit() != 2) {
            // The stored next date becomes the base only when fortschreiben is 1, nSd is
            // non-empty, and DateUtils.isDateBeforeOrEquals(nSd, date) holds. Otherwise the test
            // date is the base. Example: unit 1 with interval 12 adds twelve months to that base.
            String nextInterval = prpWart.getFortschreiben() == 1 && prpWart.getnSd() != null &&
                    !prpWart.getnSd().equals("") && DateUtils.isDateBeforeOrEquals(prpWart.getnSd(), date)
                    ? prpWart.getnSd()
                    : date;
            prpWart.setNaechste(DateUtils.increaseDate(nextInterval, day, month, prpWart.getAufrunden()));
        }
    }

    private void setCountIntervals(PrpWart prpWart, PrvWart prvWart) {
        // Null counters count as 0 before both are incremented by one.
        int useCount = prpWart.getUseCnt() == null ? 0 : prpWart.getUseCnt();
        int useCntTotal = prpWart.getUseCntTotal() == null ? 0 : prpWart.getUseCntTotal();
        prpWart.setUseCnt(++useCount);
        prpWart.setUseCntTotal(++useCntTotal);
        // set reset
        if (prvWart.getUseCntReset() != null && prvWart.getUseCntReset().equals("1")) {
            prpWart.setNaechste(null);
            prpWart.setUseCnt(0);
        } else if (prpWart.getUseCnt() >= (prvWart.getInterval() - 1)) {
            prpWart.setNaechste(DateUtils.getTodayDateString());
        }
    }

    /**
     * Only the test id is new here. The last and next date, km and hour fields are all set back
     * from their stored counterparts.
     */
    public void updatePrpWartsForNonfunctionalTest(List<PrpWart> wartsForPlanning, int testId) {
        for (PrpWart prpWart : wartsForPlanning) {
            prpWart.setLetzte(prpWart.getlSd());
            prpWart.setLetzteH(prpWart.getlHSd());
            prpWart.setLetzteKm(prpWart.getlKmSd());
            prpWart.setNaechste(prpWart.getnSd());
            prpWart.setNaechstH(prpWart.getnHSd());
            prpWart.setNaechstKm(prpWart.getnKmSd());
            prpWart.setPrPrufId(testId);
        }
    }

    public void updatePrsWarts(Device device, List<PrpWart> updatedWartsForPlanning) {
        for (PrpWart prpWart : updatedWartsForPlanning) {
            PrsWart prsWart = getPrsWart(device, prpWart,
                    this.prswartDAO.findByDeviceAndPrWart(device.getLfdNr(), prpWart.getPrWartId()));
            // Objects.equals also treats two null counts as equal. When the counts differ, the
            // dates are copied even if they are null.
            if (!Objects.equals(prpWart.getUseCnt(), prsWart.getUseCnt())) {
                prsWart.setUseCnt(prpWart.getUseCnt());
                prsWart.setUseCntTotal(prpWart.getUseCntTotal());
                prsWart.setLetzte(prpWart.getLetzte());
                prsWart.setNaechste(prpWart.getNaechste());
            } else if (prpWart.getLetzte() != null || prpWart.getNaechste() != null) {
                prsWart.setLetzte(prpWart.getLetzte());
                prsWart.setNaechste(prpWart.getNaechste());
            }
            if (prpWart.getLetzteKm() != null || prpWart.getNaechstKm() != null) {

                prsWart.setNaechstKm(prpWart.getNaechstKm());
                prsWart.setLetzteKm(prpWart.getLetzteKm());
            }
            if (prpWart.getLetzteH() != null || prpWart.getNaechstH() != null) {
                prsWart.setNaechstH(prpWart.getNaechstH());
                prsWart.setLetzteH(prpWart.getLetzteH());
            }
            // An lfdNr of 0 marks a record that is not yet stored.
            if (prsWart.getLfdNr() == 0) {
                prswartDAO.insert(prsWart);
            } else {
                prswartDAO.update(prsWart);
            }
        }
    }

    /**
     * Only the first matching record is used. A new record receives the device id, the maintenance
     * id and the description so that it can be inserted.
     */
    private PrsWart getPrsWart(Device device, PrpWart prpWart, List<PrsWart> prsWarts) {
        PrsWart prsWart;
        if (prsWarts == null || prsWarts.isEmpty()) {
            prsWart = new PrsWart();
            prsWart.setDeviceId(device.getLfdNr());
            prsWart.setPrWart(prpWart.getPrWartId());
            prsWart.setBezeich(prpWart.getBezeich());
        } else {
            prsWart = prsWarts.get(0);
        }
        return prsWart;
    }

}
