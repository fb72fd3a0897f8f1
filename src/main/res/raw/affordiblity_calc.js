/*
 * Mortgage arithmetic for MortgageInfo (run through Rhino by JavascriptBridge).
 * calc(...)    : affordability - the home price whose monthly PITI equals the given payment.
 * calcPMI(...) : monthly private mortgage insurance for a loan.
 * Both take a trailing debug flag, appended by JavascriptBridge; it is not used.
 */

// PMI is charged while the loan is above 80% of the price, at 0.5% of the loan a year.
var PMI_LTV_LIMIT = 0.8;
var PMI_ANNUAL_RATE = 0.005;

function num(v) {
    var n = parseFloat(String(v));
    return isNaN(n) ? 0 : n;
}

function cents(v) {
    return Math.round(v * 100) / 100;
}

// Monthly principal and interest per dollar borrowed: r(1+r)^n / ((1+r)^n - 1), or 1/n at 0%.
function paymentFactor(annualRatePct, years) {
    var n = years * 12;
    var r = annualRatePct / 100 / 12;
    if (n <= 0) {
        return 0;
    }
    if (r === 0) {
        return 1 / n;
    }
    var p = Math.pow(1 + r, n);
    return r * p / (p - 1);
}

function monthlyPMI(loan, price) {
    if (price <= 0 || loan <= 0 || loan / price <= PMI_LTV_LIMIT) {
        return 0;
    }
    return loan * PMI_ANNUAL_RATE / 12;
}

// calcPMI(mortgage, marketPrice, loanAmount, debug): the premium is charged on loanAmount
// when mortgage / marketPrice is above the limit.
function calcPMI(mortgage, marketPrice, loanAmount, debug) {
    var charged = monthlyPMI(num(mortgage), num(marketPrice)) > 0;
    return { pmi: charged ? num(loanAmount) * PMI_ANNUAL_RATE / 12 : 0 };
}

// calc(monthlyPayment, interestRatePct, termYears, downPayment, yearlyPropertyTax,
//      yearlyInsurance, debug)
function calc(monthlyPayment, interestRate, term, downPayment, propertyTax, yearlyInsurance, debug) {
    var payment = num(monthlyPayment);
    var rate = num(interestRate);
    var years = num(term);
    var down = num(downPayment);
    var monthlyTaxes = num(propertyTax) / 12;
    var monthlyInsurance = num(yearlyInsurance) / 12;

    var factor = paymentFactor(rate, years);
    var available = payment - monthlyTaxes - monthlyInsurance;
    var loan = 0;
    if (available > 0 && factor > 0) {
        // Without PMI first; if that loan needs PMI, solve again with the PMI in the payment.
        loan = available / factor;
        if (monthlyPMI(loan, loan + down) > 0) {
            var withPMI = available / (factor + PMI_ANNUAL_RATE / 12);
            // If paying PMI drops the loan below the limit, the largest loan without PMI is taken.
            loan = monthlyPMI(withPMI, withPMI + down) > 0 ? withPMI : down * PMI_LTV_LIMIT / (1 - PMI_LTV_LIMIT);
        }
    }

    var price = loan + down;
    var mortgagePayment = loan * factor;
    var pmi = monthlyPMI(loan, price);
    var total = cents(mortgagePayment) + cents(monthlyTaxes) + cents(monthlyInsurance) + cents(pmi);

    return {
        totalEstimatedAmount: cents(price),
        annualTaxes: cents(monthlyTaxes * 12),
        annualInsurance: cents(monthlyInsurance * 12),
        finalHomePrice: cents(price),
        downPayment: cents(down),
        percentDown: price > 0 ? cents(down / price * 100) : 0,
        mortgageAmount: cents(loan),
        mortgagePayment: cents(mortgagePayment),
        monthlyTaxes: cents(monthlyTaxes),
        monthlyInsurance: cents(monthlyInsurance),
        monthlyPMI: cents(pmi),
        totalMonthlyPayment: cents(total)
    };
}
