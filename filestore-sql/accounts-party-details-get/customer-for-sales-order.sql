-- erpnext.accounts.party.get_party_details for a Sales Order; binds party_type, party
select c.name as customer, c.customer_name, c.customer_group, c.territory,
	c.default_currency as currency, c.default_price_list as selling_price_list,
	a.name as customer_address, a.address_display, a.name as shipping_address_name, a.address_display as shipping_address,
	k.name as contact_person, k.contact_display, k.email_id as contact_email, k.mobile_no as contact_mobile
from ${USER-SCHEMA}."tabCustomer" c
left join lateral (select x.name, concat_ws(', ', x.address_line1, x.address_line2, x.city, x.pincode, x.country) as address_display
	from ${USER-SCHEMA}."tabAddress" x where x.customer = c.name order by x.is_primary_address desc, x.name limit 1) a on true
left join lateral (select y.name, concat_ws(' ', y.first_name, y.last_name) as contact_display, y.email_id, y.mobile_no
	from ${USER-SCHEMA}."tabContact" y where y.customer = c.name order by y.is_primary_contact desc, y.name limit 1) k on true
where cast(? as varchar) = 'Customer' and c.name = ?
