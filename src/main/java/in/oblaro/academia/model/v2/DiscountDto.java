/*
 * Holds one discount through Lombok's generated getters and setters, which bind JSON keys of the
 * same names.
 */
package in.oblaro.academia.model.v2;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A discount (credit note) as Academia returns it for finance integration.
 */
@Data
public class DiscountDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date discountDate;
	private String studentAccountNumber;
	/**
	 * Camel case here, so the key is costCenter, unlike costcenter in ReceiptDto.
	 */
	private String costCenter;
	private BigDecimal discountAmount;
	private String status;
	private String description;
	private String discountReference;
	private String orderNumber;
	private Date creationDate;
	private Date lastUpdatedDate;

}
