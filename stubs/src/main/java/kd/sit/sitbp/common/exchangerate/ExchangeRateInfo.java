// Stand-in for the suite's exchange rate between two currencies.
package kd.sit.sitbp.common.exchangerate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

public class ExchangeRateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BigDecimal exchangeRate;

    private final Boolean quoteType;

    /** quoteType true: amount / rate (indirect quote), false: amount * rate. */
    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = Objects.requireNonNull(exchangeRate, "exchangeRate");
        this.quoteType = Boolean.TRUE.equals(quoteType);
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }
}
